/*
 * Builds the forum home screen: a pull-down list of hot threads, a row of navigation icons and
 * entry points to two offer-wall SDKs. One reused ZTHotThread worker fetches the threads. Its
 * listener merges only threads not already in the adapter and shows the retry button when a fetch
 * fails. The first fetch is put off until the main queue is idle. Points reported by either offer
 * wall are stored in Configs and sent on through XCountSoftWallTask in udpateMyMoney.
 */
package com.garvatro.bbs.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.dianjin.DianJinPlatform;
import com.nd.dianjin.listener.AppActivatedListener;
import com.valneno.sdkoffer.QuMiNotifier;
import com.valneno.sdkoffer.QuMiOfConnect;
import com.garvatro.bbs.BaseApplication;
import com.garvatro.bbs.R;
import com.garvatro.bbs.activity.adapter.PostAdapter;
import com.garvatro.bbs.common.Common;
import com.garvatro.bbs.common.DialogFactory;
import com.garvatro.bbs.config.Configs;
import com.garvatro.bbs.http.XCountSoftWallTask;
import com.garvatro.bbs.http.ZHttpTask;
import com.garvatro.bbs.http.ZTHotThread;
import com.garvatro.bbs.widget.PullDownListView;

/**
 * 
 * @ClassName: MainActivity
 * @Description: 首页类,即程序的滚动窗口主页
 */
public class MainActivity extends BaseActivity implements QuMiNotifier {

	/**
	 * Rows are only ever added here, never cleared, and isExist keeps a thread from being added
	 * twice across refreshes.
	 */
	private PostAdapter mAdapter;
	private PullDownListView mListView;
	private View mBtnErrorReply;
	private TextView mtvName;

	TextView mtvRefreshDate;
	/**
	 * The initial load, pull-to-refresh and the retry button all call execute on this one
	 * instance, so the single listener attached in setupTasker handles every result.
	 */
	ZTHotThread mDataWorker = new ZTHotThread();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//初始化点金平台并隐藏其悬浮窗
		DianJinPlatform.initialize(this, Configs.DianJinID, Configs.DianJinKey);
		DianJinPlatform.hideDianJinFloatView(this);
		// Registers the activation listener right after initialization, before any offer wall can
		// be opened from the nav_app icon.
		fireDianJinMoney();
		
		QuMiOfConnect.ConnectQuMi(this, Configs.QuMiID,Configs.QuMiKey);
		
		// The order matters: setupViews assigns mListView before setAdapter uses it, and
		// setupTasker attaches the listener before the idle handler's first execute.
		setContentView(R.layout.activity_home);
		setupViews();
		mAdapter = new PostAdapter(this);
		mListView.setAdapter(mAdapter);
		setupTasker();

		// Putting the first request in an idle handler lets the layout appear before the dialog
		// and fetch start; returning false removes the handler after one run.
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			@Override
			public boolean queueIdle() {

				try {
					showRequestDialog();
					mDataWorker.execute();
				} catch (Exception e) {
					Toast.makeText(MainActivity.this, "请求失败，请重试",
							Toast.LENGTH_SHORT).show();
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
				// Only what == TID_MSG updates the list; any other code just closes the dialog and
				// leaves the pull-down in its refreshing state.
				if (msg.what == ZHttpTask.TID_MSG) {
					// The date is cleared on every result and set again only on success, so a
					// failed refresh leaves it blank.
					mtvRefreshDate.setText("");
					mListView.onRefreshComplete();
					// The type check only looks at msg.obj, while the data itself is read from the
					// mDataWorker fields.
					if (msg.obj != null && msg.obj instanceof ZTHotThread
							&& mDataWorker.responseSuccess()) {
						mtvRefreshDate
								.setText(Common.changeTime2Date(null));
						// For example, if 20 threads come back and 15 are already listed, only 5
						// are appended and bHasNewData becomes true; if all 20 are present, the
						// "no new data" notice shows.
						boolean bHasNewData = false;
						if (mDataWorker.mItems != null) {
							int n = mDataWorker.mItems.size();
							for (int i = 0; i < n; i ++) {
								if (!mAdapter.isExist((ZTHotThread.ZTHotThreadData) mDataWorker.mItems
										.get(i))) {
									mAdapter.add(mDataWorker.mItems.get(i));
									bHasNewData = true;
								}
							}
							// Dropping the list after merging means a later success that leaves
							// mItems null adds nothing and shows the no-new-data notice.
							mDataWorker.mItems.clear();
							mDataWorker.mItems = null;
						}
						if (!bHasNewData) {
							BaseApplication.showMsg("暂无最新数据，请稍候再刷新");
						}
					} else {
						// The retry button stays visible until its own click hides it.
						mBtnErrorReply.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	private void setupViews() {
		mListView = (PullDownListView) findViewById(R.id.list);

		mListView
				.setOnRefreshListener(new PullDownListView.OnRefreshListener() {
					public void onRefresh() {
						// Pull-to-refresh shows no request dialog; if execute throws,
						// onRefreshComplete resets the header right away.
						try {
							mDataWorker.execute();
						} catch (Exception e) {
							mListView.onRefreshComplete();
						}

					}
				});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Object obj = parent.getItemAtPosition(position);
				// Only thread rows open a post; any other item returned for the position is
				// ignored.
				if (obj != null && obj instanceof ZTHotThread.ZTHotThreadData) {
					ZTHotThread.ZTHotThreadData data = (ZTHotThread.ZTHotThreadData) obj;
					Intent intent = new Intent();
					intent.setClass(MainActivity.this,
							PostContentActivity.class);
					// PostContentActivity gets the thread id, subject as "title" and author as
					// extras.
					intent.putExtra("tid", data.tid);
					intent.putExtra("title", data.subject);
					intent.putExtra("author", data.author);
					startActivity(intent);
				}
			}
		});
		mBtnErrorReply = findViewById(R.id.btn_error_retry);
		mBtnErrorReply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The dialog is shown and the button hidden before the request starts.
					showRequestDialog();
					mBtnErrorReply.setVisibility(View.GONE);
					mDataWorker.execute();
				} catch (Exception e) {
					Toast.makeText(MainActivity.this, "请求失败，请重试",
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		// One listener serves all eight icons and branches on the clicked view's id.
		final View.OnClickListener onIconClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.nav_account) {
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, LoginActivity.class);
					startActivity(intent);

				} else if (v.getId() == R.id.nav_forum) {
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, ForumActivity.class);
					startActivity(intent);

				} else if (v.getId() == R.id.nav_setting) {
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, SettingActivity.class);
					startActivity(intent);
				} else if (v.getId() == R.id.nav_message) {
					// Private messages need a logged-in user; without one the user sees a notice
					// and is sent to LoginActivity.
					if (BaseApplication.userInfo != null) {
						Intent intent = new Intent();
						intent.setClass(MainActivity.this,
								MessageActivity.class);
						startActivity(intent);
					} else {
						BaseApplication.showMsg("您好：请先登录再进行此操作");
						Intent intent = new Intent();
						intent.setClass(MainActivity.this, LoginActivity.class);
						startActivity(intent);
					}

				} else if (v.getId() == R.id.nav_history) {
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, HistoryActivity.class);
					startActivity(intent);
				} else if (v.getId() == R.id.nav_collection) {
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, FavoritActivity.class);
					startActivity(intent);

				} else if (v.getId() == R.id.nav_app) {
					//点金软件墙
					if(Configs.MoneyType.equals("dianjin")){
						//设置点金默认推荐类型为应用
						DianJinPlatform.setDefaultAppType(DianJinPlatform.DefaultAppType.APPLICATION);
						//启动点金积分墙
						DianJinPlatform.showOfferWall(MainActivity.this, DianJinPlatform.Oriention.PORTRAIT,
								      DianJinPlatform.OfferWallStyle.BROWN);
						
					}else if(Configs.MoneyType.equals("qumi"))//趣米软件墙
					{
						// Configs.MoneyType selects the wall. In the qumi branch a new notifier is
						// built on each click, and its point total is kept in Configs.QuMiMoney
						// and sent with QuMiID.
						QuMiNotifier qumiNotifier=new QuMiNotifier() {
							@Override
							public void getUpdatePointsFailed(String errormessage) {
								
								
							}
							
							@Override
							public void getUpdatePoints(int pointTotal) {
								Configs.QuMiMoney=pointTotal;
								
								//积分政策反馈到服务器并且更新积分
								udpateMyMoney(Configs.QuMiID,String.valueOf(Configs.QuMiMoney));
								
							}
						};
						
						QuMiOfConnect.getQumiConnectInstance().showOffers(qumiNotifier);
					}
					else
					{
						// Reached when MoneyType is neither "dianjin" nor "qumi".
						BaseApplication.showMsg("软件墙推荐出现异常，请更新程序或者退出程序后再重新启动运行");
					}
					
				} else if (v.getId() == R.id.nav_nearly) {
					BaseApplication.showMsg("暂无此功能，请等待升级后再使用");
				}
			}
		};
		findViewById(R.id.nav_account).setOnClickListener(onIconClick);
		findViewById(R.id.nav_forum).setOnClickListener(onIconClick);
		findViewById(R.id.nav_setting).setOnClickListener(onIconClick);
		findViewById(R.id.nav_message).setOnClickListener(onIconClick);
		findViewById(R.id.nav_history).setOnClickListener(onIconClick);
		findViewById(R.id.nav_collection).setOnClickListener(onIconClick);
		findViewById(R.id.nav_app).setOnClickListener(onIconClick);
		findViewById(R.id.nav_nearly).setOnClickListener(onIconClick);

		mtvName = (TextView) findViewById(R.id.name);
		// onStart refreshes the same greeting each time the screen becomes visible again.
		if (BaseApplication.userInfo != null) {
			mtvName.setText("欢迎您：" + BaseApplication.userInfo.username);
		} else {
			mtvName.setText("");
		}

		TextView tvForumName = (TextView) findViewById(R.id.forum_name);
		tvForumName.setText(Configs.FormeName);

		mtvRefreshDate = (TextView) findViewById(R.id.refresh_newest_date);
		mtvRefreshDate.setText("");

	}

	// -----------------------------更新我的积分------------------------------------
	private void udpateMyMoney(String wid, String cr) {
		// A new task is built for each update, and wid and cr are set before execute.
		XCountSoftWallTask moneyUpdate = new XCountSoftWallTask();
		try {
			moneyUpdate.wid = wid;
			moneyUpdate.cr = cr;
			moneyUpdate.execute();
		} catch (Exception e) {
			
		}

	}

	// ---------------------------点金积分反馈---------------------------------

	private void fireDianJinMoney() {

		// 获取当前包的积分刷新后的积分总额
		DianJinPlatform
				.setAppActivatedListener(new AppActivatedListener() {
					@Override
					public void onAppActivatedResponse(int responseCode,
							Float money) {
						// Only response code 7 is handled. Its Float amount goes into
						// Configs.DianJinMoney and is passed as text, for example 12.5 becoming
						// "12.5", together with DianJinID.
						switch (responseCode) {
						case 7: {
							// 更新当前包的积分点数
							Configs.DianJinMoney = money;
							
							//积分政策反馈到服务器并且更新积分
							udpateMyMoney(String.valueOf(Configs.DianJinID),String.valueOf(Configs.DianJinMoney));

							break;
						}
						default:
							break;
						}

					}

				});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Re-reads BaseApplication.userInfo, so a login or logout made while another screen was on
		// top shows when this one returns.
		if (mtvName != null) {
			if (BaseApplication.userInfo != null) {
				mtvName.setText("欢迎您：" + BaseApplication.userInfo.username);
			} else {
				mtvName.setText("");
			}
		}

	}

	@Override
	public void onBackPressed() {
		// Back does not close the screen at once; only the confirm button calls the application's
		// quit and then finish, and cancelling leaves the activity open.
		DialogFactory.showDialogWithOkCancel(this, "确定退出？",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						BaseApplication.getInst().quit();
						finish();
					}
				});
	}

	@Override
	public void getUpdatePointsFailed(String arg0) {
	}

	/**
	 * These QuMiNotifier callbacks on the activity itself only log; the nav_app branch uses its
	 * own notifier to store points.
	 */
	@Override
	public void getUpdatePoints(int points) {
		Log.i("getUpdatePoints", "积分初始化&更新成功,刷新后的积分为:" + points);
	}

}
