/*
 * Shows one forum's thread list page by page and lets the user open a thread, post a new one,
 * refresh, switch between all threads and the top list, and move between pages. A single
 * ZTHotForumDisplay worker, bound to the fid from the launching intent, does every fetch. Its
 * listener refills the PostAdapter, updates the page label and enables the page buttons from the
 * worker's state. The first fetch starts from an idle handler after onCreate, and retry, refresh
 * and ordering all call execute on the same worker. onStart and onDestroy carry the inherited
 * mNeedToRefresh flag across the base class's lifecycle calls.
 */
package com.garvatro.bbs.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garvatro.bbs.BaseApplication;
import com.garvatro.bbs.R;
import com.garvatro.bbs.activity.adapter.PostAdapter;
import com.garvatro.bbs.http.ZHttpTask;
import com.garvatro.bbs.http.ZTHotForumDisplay;
import com.garvatro.bbs.http.ZTHotThread;

public class PostsActivity extends BaseActivity {
	/**
	 * Shared by every fetch in this screen; its fid, page and module decide which list the next
	 * execute loads.
	 */
	private ZTHotForumDisplay mDataWorker = new ZTHotForumDisplay();
	private int fid;
	private PostAdapter mAdapter;
	private ListView mListView;
	private View mBtnErrorReply;
	/**
	 * Holds mNeedToRefresh as it was at the last onStart, so onDestroy can write that value back.
	 */
	private boolean hasNewThread = false;// 是否发表的有新帖子
	View rightBtn, leftBtn;// 上一页，下一页
	View mostLeftBtn, mostRightBtn;// 最左，最右
	private TextView mPageNo;// 中间
	// 排序按钮
	OrderDialog mOrderDialog;
	private String name;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_posts);
		// A missing extra gives fid 0, which is still copied to the worker and passed on to child
		// screens.
		fid = getIntent().getIntExtra("fid", 0);// fid
		name = getIntent().getStringExtra("name");// name
		mDataWorker.fid = fid;
		// Views must exist before the adapter is attached to mListView and before the listener or
		// idle handler can touch mBtnErrorReply.
		setupViews();
		mAdapter = new PostAdapter(this);
		mListView.setAdapter(mAdapter);
		setupTasker();
		// Returning false removes the handler after one run, so the first load starts once, when
		// the main thread's queue has no pending work after creation; a thrown exception only
		// reveals the retry button.
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			@Override
			public boolean queueIdle() {
				try {
					showRequestDialog();
					mDataWorker.execute();
				} catch (Exception e) {
					mBtnErrorReply.setVisibility(View.VISIBLE);
				}
				return false;
			}
		});
	}

	private void setupTasker() {
		// The dialog is dismissed for every message, but only TID_MSG messages carrying a
		// ZTHotForumDisplay are handled, and success is read from mDataWorker itself rather than
		// from msg.obj.
		mDataWorker.setOnEventListener(new ZHttpTask.OnEventListener() {
			@Override
			public void onFinished(Message msg) {
				dismissRequestDialog();
				if (msg.what == ZHttpTask.TID_MSG) {
					if (msg.obj != null && msg.obj instanceof ZTHotForumDisplay) {
						if (mDataWorker.responseSuccess()) {
							// A successful response with no item list leaves the current list and
							// page label untouched and shows no error.
							if (mDataWorker.mItems != null) {
								// The adapter is rebuilt from scratch, so a loaded page replaces
								// the previous one instead of being appended to it.
								mAdapter.clearAll();
								for (int i = 0, n = mDataWorker.mItems.size(); i < n; i++) {
									mAdapter.add(mDataWorker.mItems.get(i));
								}
								mDataWorker.mItems.clear();
								// Nulling the list after copying means a later callback finds no
								// items and leaves the adapter as it is until the worker supplies
								// a new list.
								mDataWorker.mItems = null;
								mPageNo.setText(mDataWorker.formatPageNo());
								enablePageButton();
								return;
							}
						} else {
							mBtnErrorReply.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		});
	}

	// 页码按钮
	private void enablePageButton() {
		// Enabled state comes only from the worker, so it is refreshed after each successful load
		// and not when a button is pressed.
		leftBtn.setEnabled(mDataWorker.hasPrevPage());
		rightBtn.setEnabled(mDataWorker.hasNextPage());
		mostLeftBtn.setEnabled(mDataWorker.hasFirstPage());
		mostRightBtn.setEnabled(mDataWorker.hasLastPage());
	}

	private void setupViews() {
		mListView = (ListView) findViewById(R.id.list);
		if (mListView != null) {
			mListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Rows that are not ZTHotThreadData are ignored; for a thread, its id,
							// the forum id, the subject and the author go to PostContentActivity.
							Object obj = parent.getItemAtPosition(position);
							if (obj != null
									&& obj instanceof ZTHotThread.ZTHotThreadData) {
								ZTHotThread.ZTHotThreadData data = (ZTHotThread.ZTHotThreadData) obj;
								Intent item_intent = new Intent();
								item_intent.setClass(PostsActivity.this,
										PostContentActivity.class);
								item_intent.putExtra("tid", data.tid);
								item_intent.putExtra("fid", fid);
								item_intent.putExtra("title", data.subject);
								// 发帖人的用户名
								item_intent.putExtra("author", data.author);
								startActivity(item_intent);
							}
						}
					});
		}
		// 错误提示
		mBtnErrorReply = findViewById(R.id.btn_error_retry);
		mBtnErrorReply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					showRequestDialog();
					// The retry button hides before execute and comes back only if execute throws
					// or a later response fails.
					mBtnErrorReply.setVisibility(View.GONE);
					mDataWorker.execute();
				} catch (Exception e) {
					mBtnErrorReply.setVisibility(View.VISIBLE);
				}
			}
		});
		// 返回按钮
		View back = findViewById(R.id.posts_topbar_goback);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 刷新按钮
		View refresh = findViewById(R.id.posts_topbar_refreshbtn);
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNeedToRefresh();
			}
		});

		// 发布版块
		View publishPlate = findViewById(R.id.posts_topbar_replybtn);
		publishPlate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Posting needs a logged-in user in BaseApplication.userInfo; otherwise a notice
				// is shown and LoginActivity is opened instead.
				if (BaseApplication.userInfo != null) {
					Intent intent = new Intent();
					intent.setClass(PostsActivity.this,
							PublishPlateActivity.class);
					intent.putExtra("fid", fid);
					// The formhash is whatever the worker holds when the button is pressed,
					// normally set by the last forum response.
					intent.putExtra("formhash", mDataWorker.formhash);
					startActivity(intent);
				} else {
					BaseApplication.showMsg("您好：请先登录再进行此操作");
					Intent intent = new Intent();
					intent.setClass(PostsActivity.this, LoginActivity.class);
					startActivity(intent);
				}
			}
		});

		// 页码排序
		// 上一页
		leftBtn = findViewById(R.id.bottom_left_btn);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog appears only when goPrevPage returns true; the other three page
				// buttons follow the same pattern with their own go methods.
				if (mDataWorker.goPrevPage()) {
					showRequestDialog();
				}
			}
		});
		// 下一页
		rightBtn = findViewById(R.id.bottom_right_btn);
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDataWorker.goNextPage()) {
					showRequestDialog();
				}
			}
		});
		// 最左边
		mostLeftBtn = findViewById(R.id.bottom_leftmost_btn);
		mostLeftBtn.setBackgroundResource(R.drawable.btn_leftmost_day_dw);
		mostLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDataWorker.goFirstPage()) {
					showRequestDialog();
				}
			}
		});
		// 最右边
		mostRightBtn = findViewById(R.id.bottom_rightmost_btn);
		mostRightBtn.setBackgroundResource(R.drawable.btn_rightmost_day_dw);
		mostRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDataWorker.goLastPage()) {
					showRequestDialog();
				}
			}
		});

		// 论坛名称
		TextView tvTitle = (TextView) findViewById(R.id.posts_topbar_title);
		tvTitle.setText(name);
		// 页码
		mPageNo = (TextView) findViewById(R.id.bottom_center_text);
		// 排序按钮
		View vOrder = findViewById(R.id.posts_topbar_orderbtn);
		vOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Window windows = mOrderDialog.getWindow();
				windows.setGravity(Gravity.TOP | Gravity.LEFT);
				WindowManager.LayoutParams lp = windows.getAttributes();
				// Gravity TOP|LEFT makes lp.x and lp.y offsets from the top-left corner, placing
				// the dialog at the button's right edge, 2 pixels below it. For a button at left
				// 400, width 80, top 10, height 60, x is 480 and y is 72.
				int padding = 2;
				lp.x = v.getLeft() + v.getWidth();
				lp.y = v.getTop() + padding + v.getHeight();
				windows.setAttributes(lp);
				mOrderDialog.setCanceledOnTouchOutside(true);
				mOrderDialog.show();
			}
		});

		// Created after the order button's listener is set, which works because that listener
		// reads mOrderDialog only when clicked, after setupViews has returned.
		mOrderDialog = new OrderDialog(this, R.style.order_dialog_style);
	}

	// 排序
	private class OrderDialog extends AlertDialog implements
			CompoundButton.OnCheckedChangeListener {
		private Context context;
		private RadioButton btnShowAll;
		private RadioButton btnShowTop;

		public OrderDialog(Context c) {
			super(c);
			context = c;
		}

		public OrderDialog(Context c, int theme) {
			super(c, theme);
			context = c;
		}

		/**
		 * The dialog closes on every check change, and only a newly checked button reloads. The
		 * reload starts from page 1, with order_show_all choosing the forumdisplay module and any
		 * other button choosing the toplist module.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			mOrderDialog.dismiss();
			if (isChecked) {
				mDataWorker.page = 1;
				if (buttonView.getId() == R.id.order_show_all) {
					mDataWorker.setModule(ZTHotForumDisplay.forumdisplay);
				} else {
					mDataWorker.setModule(ZTHotForumDisplay.toplist);
				}
				try {
					showRequestDialog();
					mDataWorker.execute();
				} catch (Exception e) {
					mBtnErrorReply.setVisibility(View.VISIBLE);
				}
			}
		}

		/**
		 * Runs when the dialog is first shown, so the radio buttons and their listeners exist only
		 * from then on.
		 */
		@Override
		protected void onCreate(Bundle bundle) {
			super.onCreate(bundle);
			setContentView(R.layout.order_dialog);
			btnShowAll = (RadioButton) findViewById(R.id.order_show_all);
			btnShowTop = (RadioButton) findViewById(R.id.order_show_top);
			btnShowAll.setOnCheckedChangeListener(this);
			btnShowTop.setOnCheckedChangeListener(this);
		}
	}

	// 保留刷新标记，不被父类的onStart重置
	@Override
	public void onStart() {
		// Copied before super.onStart and restored after it, so whatever the base class does to
		// mNeedToRefresh there is undone for this screen.
		hasNewThread = mNeedToRefresh;
		super.onStart();
		mNeedToRefresh = hasNewThread;
	}

	// 刷新
	@Override
	protected void onNeedToRefresh() {
		// Reloads using the worker's present fid, page and module; the top-bar refresh button
		// calls this directly.
		try {
			showRequestDialog();
			mBtnErrorReply.setVisibility(View.GONE);
			mDataWorker.execute();
		} catch (Exception e) {
			mBtnErrorReply.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		// Writes back the flag saved at the last onStart before the base class's onDestroy runs.
		mNeedToRefresh = hasNewThread;
		super.onDestroy();
	}

}
