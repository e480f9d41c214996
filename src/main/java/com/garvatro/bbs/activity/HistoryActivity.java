/*
 * Lists browsing history read from the local DataBase with the value 2 and shown through
 * FavOrHistoryAdapter. Rows are loaded once, when the main queue goes idle after onCreate. Tapping
 * a row opens PostContentActivity with the thread's tid, fid, subject and author, and the title
 * bar's right button deletes every entry after confirmation.
 */
package com.garvatro.bbs.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvatro.bbs.BaseApplication;
import com.garvatro.bbs.R;
import com.garvatro.bbs.activity.adapter.FavOrHistoryAdapter;
import com.garvatro.bbs.common.DialogFactory;
import com.garvatro.bbs.db.DataBase;
import com.garvatro.bbs.http.ZTHotThread;

import java.util.List;

/**
 * 浏览历史
 */
public class HistoryActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		setupViews();
		mAdapter = new FavOrHistoryAdapter(this, 2);
		mListView.setAdapter(mAdapter);
		// Loading is deferred until the main queue is idle; the handler returns false, so it runs
		// only once for each onCreate.
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			@Override
			public boolean queueIdle() {
				List<ZTHotThread.ZTHotThreadData> favPostList = DataBase.getInst().gFavHistoryPost(2);
				int n = favPostList.size();
				for (int i = 0; i < n; i++) {
					mAdapter.add(favPostList.get(i));
				}
				return false;
			}
		});
	}
	
	private void setupViews() {
		mListView = (ListView) findViewById(R.id.list);
		if (mListView != null) {
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> l, View v, int position, long id) {
					Object obj = l.getItemAtPosition(position);
					// The row item is cast directly, so the adapter is expected to hold only
					// ZTHotThreadData.
					ZTHotThread.ZTHotThreadData data = (ZTHotThread.ZTHotThreadData)obj;

					Intent intent = new Intent();
					intent.setClass(HistoryActivity.this, PostContentActivity.class);
					intent.putExtra("tid", data.tid);
					intent.putExtra("fid", data.fid);
					intent.putExtra("title", data.subject);
					intent.putExtra("author", data.author);
					startActivity(intent);
				}
			});
		}
		// The right title-bar button is made visible here and acts as delete-all.
		View delAll = findViewById(R.id.top_title_bar1_rightbtn);
		delAll.setVisibility(View.VISIBLE);
		delAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With an empty list no dialog is shown; otherwise the database delete, which uses
				// the same value 2 as the load, runs first. The adapter is cleared only when that
				// delete reports success, so on failure the rows stay on screen and an error
				// message appears.
				if (mAdapter.getCount() > 0) {
					DialogFactory.showDialogWithOkCancel(HistoryActivity.this, "确定删除所有记录？", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (DataBase.getInst().dFavAllHistoryPost(2)) {
								mAdapter.clearAll();
							} else {
								BaseApplication.showMsg("删除出错");
							}
						}
					});
				}
			}
		});
		View back = findViewById(R.id.top_title_bar1_goback);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tv = (TextView)findViewById(R.id.top_title_bar1_title);
		tv.setText("浏览历史");
	}

	private ListView mListView;
	private FavOrHistoryAdapter mAdapter;
}
