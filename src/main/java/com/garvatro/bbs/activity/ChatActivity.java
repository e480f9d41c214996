/*
 * Shows a private-message conversation with one user and lets the user reply. Two workers drive
 * it. The list worker is started once the main queue goes idle, and again by the refresh button
 * and the header row; its listener fills the adapter from each result. The send worker posts the
 * typed text and reports the outcome. The send path copies formhash from the list worker, and
 * sendMsg refuses to send while the send worker's pmid is above zero.
 */
package com.garvatro.bbs.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garvatro.bbs.BaseApplication;
import com.garvatro.bbs.R;
import com.garvatro.bbs.activity.adapter.CharAdapter;
import com.garvatro.bbs.common.Common;
import com.garvatro.bbs.http.ZHttpTask;
import com.garvatro.bbs.http.ZTMyPM;
import com.garvatro.bbs.http.ZTSendPM;

public class ChatActivity extends BaseActivity{
	/**
	 * The chat starts only for a nonzero touid; zero is also the default that onCreate reads when
	 * the extra is missing.
	 */
	public static void startChar(Activity activity, int touid){
		Intent intent = new Intent();
		intent.setClass(activity, ChatActivity.class);
		intent.putExtra("touid", touid);
		if(touid != 0)
			activity.startActivity(intent);
	}
	
	private ListView mListView;
	private CharAdapter mAdapter;
	int touid;
	String toun;
	private ZTMyPM mDataWorker = new ZTMyPM();
	View mHeaderView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		
		touid = getIntent().getIntExtra("touid", 0);
		
		mDataWorker.touid = touid;
		
		setupViews();
		mAdapter = new CharAdapter(this,toun);
		mListView.setAdapter(mAdapter);
		setupTasker();

		//方式1：异步方式初始化请求数据，打开窗口的时候速度比较快
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			@Override
			public boolean queueIdle() {
				try {
					showRequestDialog();
					mDataWorker.execute();
				} catch (Exception e) {
					BaseApplication.showMsg("请求失败，请重试");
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
				if (msg.what == ZHttpTask.TID_MSG && msg.obj != null && msg.obj instanceof ZTMyPM) {
					//如果返回数据不为空：
					if (mDataWorker.mItems != null) {
						int n = mDataWorker.mItems.size();
						// Walks the page backwards and inserts each new item at index 0, so the
						// page keeps its order above the older rows. For items A, B, C the inserts
						// give C, then B C, then A B C, all ahead of what was already there. Items
						// the adapter already holds are skipped.
						for (int i = n-1; i>=0; --i) {
							Object obj = mDataWorker.mItems.get(i);
							ZTMyPM.ZTMyPMData data = (ZTMyPM.ZTMyPMData) obj;
							Log.d("TAG", data.message+"<->"+Common.changeTime2Date(data.dateline));
							//先将聊天内容增加到mAdapter里面
							if (mAdapter.isExist(data))
								continue;
							
							mAdapter.add(0, mDataWorker.mItems.get(i));
						}
						//清空Items,节省内存
						mDataWorker.mItems.clear();
						mDataWorker.mItems = null;
						pmid = mDataWorker.pmid;
						
						// Only a first page scrolls to the bottom; older pages loaded through the
						// header row do not move the selection.
						if (mDataWorker.page == 1) {
							//移动到listview到底部
							mListView.setSelection(mListView.getCount() - 1);
						}
						
						// The header row works as a load-more control and is shown only while the
						// worker reports another page.
						if (mDataWorker.hasNextPage()) {
							mHeaderView.setVisibility(View.VISIBLE);
						} else {
							mHeaderView.setVisibility(View.GONE);
						}
					} else {
						BaseApplication.showMsg("暂无最新数据");
					}
				}
			}
		});

		mSendWorker.setOnEventListener(new ZHttpTask.OnEventListener() {
			@Override
			public void onFinished(Message msg) {
				if(msg.obj instanceof ZTSendPM){
					ZTSendPM taskObj = (ZTSendPM) msg.obj;
					if(taskObj.responseSuccess()){
						// A successful reply with pmid 0, while the send worker holds no message,
						// makes it send again with the last typed text, newlines turned into <br>;
						// any exception from that second send is ignored.
						if(taskObj.pmid == 0 && TextUtils.isEmpty(mSendWorker.message)){
							try {
								mSendWorker.setMessage(message.replace("\n", "<br>"));
								mSendWorker.execute();
							} catch (Exception e) {}
						}else{
							if(mSendWorker.pmid > 0 ){//如果返回不是0，说明成功了
								BaseApplication.showMsg("发送成功");
							}
							mSendWorker.clearMessage();
						}
					}else{
						BaseApplication.showMsg("发送失败");
					}
				}
			}
		});
	}
	
	private void setupViews() {
		mListView = (ListView) findViewById(R.id.chat_content_listview);
		
		View back = findViewById(R.id.chat_topbar_goback);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		View refresh = findViewById(R.id.chat_topbar_rightbtn);
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					showRequestDialog();
					mHeaderView.setVisibility(View.GONE);
					// Resetting to page 1 makes the listener scroll to the bottom when the results
					// come back; the adapter is emptied after the request is started.
					mDataWorker.page = 1;
					mDataWorker.execute();
					//清空所有数据
					mAdapter.clearAll();
				} catch (Exception e) {
					BaseApplication.showMsg("请求失败，请重试");
				}
			}
		});
		
		mHeaderView = getLayoutInflater().inflate(R.layout.chat_listview_header, null);
		mHeaderView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The loading dialog appears only when goNextPage returns true.
				if(mDataWorker.goNextPage())
					showRequestDialog();
			}
		});
		mListView.addHeaderView(mHeaderView);
		
		mHeaderView.setVisibility(View.GONE);
		
		View v = findViewById(R.id.chat_reply_send);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMsg();
			}
		});
		
		mevMessage = (EditText)findViewById(R.id.chat_reply_content_input);
	}
	
	EditText mevMessage;
	ZTSendPM mSendWorker = new ZTSendPM();
	int pmid;
	String message;
	
	private void sendMsg(){
		message = mevMessage.getText().toString();
		
		if (TextUtils.isEmpty(message)) {
			BaseApplication.showMsg("不能发送空消息");
			return;
		}
		// A positive pmid left on the send worker blocks a new send and shows a too-fast notice.
		if (mSendWorker.pmid >0) {
			BaseApplication.showMsg("发送短消息太快，请稍候再发送");
			return;
		}
		
		mSendWorker.touid = touid;
		mSendWorker.clearMessage();
		mSendWorker.setMessage(message.replace("\n", "<br>"));
		mSendWorker.formhash = mDataWorker.formhash;
		try {
			mSendWorker.execute();
			mevMessage.setText(null);
		} catch (Exception e) {
			BaseApplication.showMsg("请求失败，请重试");
		}
	}

}
