/*
 * Shows favourite threads in two tabs switched by a radio group: a local list read from the
 * database and a network list filled by a request worker. The local list is loaded once when the
 * main queue goes idle, and again each time its tab is chosen. The network tab needs a logged-in
 * user and requests data only while its adapter is empty. Results come back through one listener
 * that replaces or appends rows, or shows a retry button on failure. Tapping a row in either list
 * opens PostContentActivity for that thread.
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
import android.widget.Toast;

import com.garvatro.bbs.BaseApplication;
import com.garvatro.bbs.R;
import com.garvatro.bbs.activity.adapter.FavOrHistoryAdapter;
import com.garvatro.bbs.db.DataBase;
import com.garvatro.bbs.http.ZHttpTask;
import com.garvatro.bbs.http.ZTHotThread;
import com.garvatro.bbs.http.ZTMyFavThread;

import java.util.List;

/**
 * 本地和网络收藏夹
 */
public class FavoritActivity extends BaseActivity {

	private ZTMyFavThread mDataWorker = new ZTMyFavThread();
	private View mBtnErrorReply;
	private ListView mNetListView;
	private FavOrHistoryAdapter mNetAdapter;
	FavOrHistoryAdapter mLocalAdapter;
	ListView mLocalListView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fav);
		setupViews();
		mNetAdapter = new FavOrHistoryAdapter(this, 4);
		mNetListView.setAdapter(mNetAdapter);
		mLocalAdapter = new FavOrHistoryAdapter(this, 1);
		mLocalListView.setAdapter(mLocalAdapter);
		
		setupTasker();
		
		//方式1：异步方式初始化请求数据，打开窗口的时候速度比较快
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			@Override
			public boolean queueIdle() {
				// Runs once, on the first idle; the returned list is cleared after its items are
				// copied into the adapter.
				List<ZTHotThread.ZTHotThreadData> favList = DataBase.getInst().gFavHistoryPost(1);
				int n = favList.size();
				for (int i = 0; i < n; i++) {
					mLocalAdapter.add(favList.get(i));
				}
				favList.clear();
				return false;
			}
		});
	}
	
	private void setupTasker() {
		mDataWorker.setOnEventListener(new ZHttpTask.OnEventListener() {
			@Override
			public void onFinished(Message msg) {
				dismissRequestDialog();
				// Any other message, including one without this worker as its object, counts as a
				// failure and shows the retry button.
				if (msg.what == ZHttpTask.TID_MSG && msg.obj != null && msg.obj instanceof ZTMyFavThread) {
					
					// Rows are cleared only when the response reports success; otherwise the
					// returned items are appended after the rows already shown.
					if (mDataWorker.responseSuccess()) {
						mNetAdapter.clearAll();
					}
					
					if (mDataWorker.mItems != null) {
						int n = mDataWorker.mItems.size();
						for (int i = 0; i < n; ++i) {
							mNetAdapter.add(mDataWorker.mItems.get(i));
						}
						// The worker's list is emptied and released once its items are in the
						// adapter.
						mDataWorker.mItems.clear();
						mDataWorker.mItems = null;
					}
				} else {
					Toast.makeText(FavoritActivity.this, "请求失败，请重试", Toast.LENGTH_SHORT).show();
					mBtnErrorReply.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void setupViews() {
		mLocalListView = (ListView) findViewById(R.id.list_local_fav);
		mLocalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Object obj = parent.getItemAtPosition(position);
				if (obj != null && obj instanceof ZTHotThread.ZTHotThreadData) {
					ZTHotThread.ZTHotThreadData data = (ZTHotThread.ZTHotThreadData) obj;
					Intent intent = new Intent();
					intent.setClass(FavoritActivity.this, PostContentActivity.class);
					// Local entries pass tid, fid, subject and author, while network entries below
					// pass only their id as tid, plus their title.
					intent.putExtra("tid", data.tid);
					intent.putExtra("fid", data.fid);
					intent.putExtra("title", data.subject);
					intent.putExtra("author", data.author);
					startActivity(intent);
				}
			}
		});

		mNetListView = (ListView) findViewById(R.id.list_net_fav);
		mNetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Object obj = parent.getItemAtPosition(position);
				if (obj != null && obj instanceof ZTMyFavThread.ZTFavThreadData) {
					ZTMyFavThread.ZTFavThreadData data = (ZTMyFavThread.ZTFavThreadData) obj;
					
					Intent intent = new Intent();
					intent.setClass(FavoritActivity.this, PostContentActivity.class);
					intent.putExtra("tid", data.id);
					intent.putExtra("title", data.title);
					startActivity(intent);
				}
			}
		});
		
		mBtnErrorReply = findViewById(R.id.btn_error_retry);
		mBtnErrorReply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					showRequestDialog();
					// The retry button hides itself before running the same request again.
					mBtnErrorReply.setVisibility(View.GONE);
					mDataWorker.execute();
				} catch (Exception e) {
					Toast.makeText(FavoritActivity.this, "请求失败，请重试", Toast.LENGTH_SHORT).show();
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
				try {
					showRequestDialog();
					mDataWorker.execute();
				} catch (Exception e) {
					Toast.makeText(FavoritActivity.this, "请求失败，请重试", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Starts hidden and is made visible only when the network tab is selected.
		mBtnRefresh.setVisibility(View.GONE);
		
		RadioButton rbnFirst = (RadioButton) findViewById(R.id.top_title_bar2_first);
		rbnFirst.setText("本地收藏");
		RadioButton rbnSecond = (RadioButton) findViewById(R.id.top_title_bar2_second);
		rbnSecond.setText("网络收藏");
		RadioGroup group = (RadioGroup) findViewById(R.id.top_title_btngroup);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				if (R.id.top_title_bar2_first == checkedId) {
					mBtnRefresh.setVisibility(View.GONE);
					mNetListView.setVisibility(View.GONE);
					//清空数据
					mLocalAdapter.clearAll();
					List<ZTHotThread.ZTHotThreadData> favList = DataBase.getInst().gFavHistoryPost(1);
					int n = favList.size();
					for (int i = 0; i < n; i++) {
						mLocalAdapter.add(favList.get(i));
					}
					favList.clear();
					mLocalListView.setVisibility(View.VISIBLE);
					mLocalListView.startAnimation(AnimationUtils.loadAnimation(FavoritActivity.this, R.anim.transition_in));
				} else if (R.id.top_title_bar2_second == checkedId) {
					if (BaseApplication.userInfo != null) {
						mBtnRefresh.setVisibility(View.VISIBLE);
						mNetListView.setVisibility(View.VISIBLE);
						mNetAdapter.notifyDataSetChanged();
						mLocalListView.setVisibility(View.GONE);
						mNetListView.startAnimation(AnimationUtils.loadAnimation(FavoritActivity.this, R.anim.transition_in));
						// An empty network adapter triggers a fetch; otherwise the rows from the
						// last response are shown again.
						if (mNetAdapter.getCount() == 0) {
							try {
								showRequestDialog();
								mDataWorker.execute();
							} catch (Exception e) {
								Toast.makeText(FavoritActivity.this, "请求失败，请重试", Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						// Without a logged-in user the group is switched back to the local tab,
						// which runs this listener again for that tab, and then the login screen
						// is opened.
						group.check(R.id.top_title_bar2_first);
						BaseApplication.showMsg("您好：请先登录再进行此操作");
						Intent intent = new Intent();
						intent.setClass(FavoritActivity.this, LoginActivity.class);
						startActivity(intent);
					}
				}
			}
		});
	}

	/**
	 * Refresh button in the title bar, used only for the network list.
	 */
	View mBtnRefresh;
}
