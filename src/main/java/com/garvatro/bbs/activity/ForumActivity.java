/*
 * Shows a two-tab forum screen: the first tab lists forums fetched over HTTP by a single
 * ZTHotForum task, and the second lists favorite forums read from the local DataBase. The fetch
 * starts once the main thread goes idle after onCreate. It starts again from the retry button, the
 * refresh button, onNeedToRefresh, or when the first tab is reselected while its list is empty.
 * Each request shows the request dialog, and the task's listener dismisses it, copies the returned
 * items into ForumAdapter and shows the retry button on failure. Both lists share one click
 * handler that opens PostsActivity for the tapped forum.
 */
package com.garvatro.bbs.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garvatro.bbs.R;
import com.garvatro.bbs.activity.adapter.FavOrHistoryAdapter;
import com.garvatro.bbs.activity.adapter.ForumAdapter;
import com.garvatro.bbs.db.DataBase;
import com.garvatro.bbs.http.ZHttpTask;
import com.garvatro.bbs.http.ZTHotForum;

import java.util.List;

/**
 * 论坛列表
 */
public class ForumActivity extends BaseActivity {
	/**
	 * One task object is reused for every fetch; its listener is installed once in setupTasker,
	 * and its mItems are consumed and then nulled after each successful result.
	 */
	ZTHotForum mDataWorker = new ZTHotForum();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forum);
		setupViews();
		// setupViews must run first, because it assigns mListView and mFavListView, which the
		// adapters are attached to here.
		mAdapter = new ForumAdapter(ForumActivity.this);
		mListView.setAdapter(mAdapter);
		mFavAdapter = new FavOrHistoryAdapter(ForumActivity.this, 3);
		mFavListView.setAdapter(mFavAdapter);
		setupTasker();
		// The idle handler defers the first request until the main message queue has no pending
		// work; returning false removes the handler after this single run.
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			@Override
			public boolean queueIdle() {
				try {
					showRequestDialog();
					// A throw from execute makes the retry button visible so the user can start
					// the request again.
					mDataWorker.execute();
				} catch (Exception e) {
					mBtnErrorReply.setVisibility(View.VISIBLE);
				}
				return false;
			}
		});
	}
	
	private void setupTasker() {
		mDataWorker.setOnEventListener(new ZHttpTask.OnEventListener() {
			@Override
			public void onFinished(Message msg) {
				dismissRequestDialog();
				// Messages other than TID_MSG only dismiss the dialog and leave the list and retry
				// button untouched.
				if (msg.what == ZHttpTask.TID_MSG) {
					if (msg.obj != null && msg.obj instanceof ZTHotForum &&
					mDataWorker.responseSuccess()) {
						// The adapter is cleared before the items are copied in, so a refresh
						// replaces the list rather than appending to it; nulling mItems afterwards
						// means a later success without new items keeps the current rows.
						if (mDataWorker.mItems != null) {
							mAdapter.clearAll();
							int n = mDataWorker.mItems.size();
							for (int i = 0; i < n; i++) {
								mAdapter.add(mDataWorker.mItems.get(i));
							}
							mDataWorker.mItems.clear();
							mDataWorker.mItems = null;
						}
					} else {
						mBtnErrorReply.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}
	
	private void setupViews() {
		// Shared by both lists because each adapter holds ZTHotForumData; the instanceof check
		// ignores rows whose item is anything else.
		AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				Object obj = l.getItemAtPosition(position);
				if (obj != null && obj instanceof ZTHotForum.ZTHotForumData) {
					ZTHotForum.ZTHotForumData data = (ZTHotForum.ZTHotForumData)obj;

					Intent intent = new Intent();
					intent.setClass(ForumActivity.this, PostsActivity.class);
					intent.putExtra("fid", data.fid);
					intent.putExtra("name", data.name);
					startActivity(intent);
				}
			}
		};
		
		mFavListView = (ListView) findViewById(R.id.list_fav);
		mFavListView.setOnItemClickListener(onItemClickListener);
		
		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(onItemClickListener);
		mBtnErrorReply = findViewById(R.id.btn_error_retry);
		mBtnErrorReply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						showRequestDialog();
						mBtnErrorReply.setVisibility(View.GONE);
						mDataWorker.execute();
					} catch (Exception e) {
						mBtnErrorReply.setVisibility(View.VISIBLE);
					}
				}
			});
		View back = findViewById(R.id.top_title_bar2_goback);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mBtnRefresh = findViewById(R.id.top_title_bar2_rightbtn);
		mBtnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNeedToRefresh();
			}
		});
		RadioButton rb = (RadioButton)findViewById(R.id.top_title_bar2_first);
		rb.setText("论坛版面");
		rb = (RadioButton)findViewById(R.id.top_title_bar2_second);
		rb.setText("版面收藏");
		
		RadioGroup rgp = (RadioGroup)findViewById(R.id.top_title_btngroup);
		// Switching tabs toggles which list is visible; the refresh button is only offered on the
		// forum tab.
		rgp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup arg0, int checkedId) {
				if (R.id.top_title_bar2_first == checkedId) {
					mBtnRefresh.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.VISIBLE);
					mAdapter.notifyDataSetChanged();
					mListView.startAnimation(AnimationUtils.loadAnimation(ForumActivity.this, R.anim.transition_in));
					mFavListView.setVisibility(View.GONE);
					// Reselecting the forum tab while the adapter is still empty starts a new
					// fetch; a non-empty list is shown as it is.
					if (mAdapter.getCount() <= 0) {
						try {
							mBtnErrorReply.setVisibility(View.GONE);
							showRequestDialog();
							mDataWorker.execute();
						} catch (Exception e) {
							mBtnErrorReply.setVisibility(View.VISIBLE);
						}
					}
				} else if (R.id.top_title_bar2_second == checkedId) {
					mBtnErrorReply.setVisibility(View.GONE);
					mBtnRefresh.setVisibility(View.GONE);
					mListView.setVisibility(View.GONE);
					// Favorites are reloaded from the database on every switch to this tab;
					// clearing first keeps repeated switches from duplicating rows.
					mFavAdapter.clearAll();
					List<ZTHotForum.ZTHotForumData> favForumList = DataBase.getInst().gFavForums();
					int n = favForumList.size();
					for (int i = 0; i < n; i++) {
						ZTHotForum.ZTHotForumData itemData = favForumList.get(i);
						mFavAdapter.add(itemData);
					}
					favForumList.clear();
					mFavListView.setVisibility(View.VISIBLE);
					mFavListView.startAnimation(AnimationUtils.loadAnimation(ForumActivity.this, R.anim.transition_in));
				}
			}
		});
	}
	View mBtnRefresh;
	ListView mFavListView;

	@Override
	protected void onNeedToRefresh() {
		try {
			mBtnErrorReply.setVisibility(View.GONE);
			showRequestDialog();
			mDataWorker.execute();
		} catch (Exception e) {
			mBtnErrorReply.setVisibility(View.VISIBLE);
		}
	}

	private ForumAdapter mAdapter;
	private ListView mListView;
	private View mBtnErrorReply;
	FavOrHistoryAdapter mFavAdapter;
}
