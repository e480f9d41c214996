/*
 * Shows the user's private messages and friends as two lists, switched by a radio group so that
 * one is visible at a time. ZTMyPM and ZTFriend share one listener, which tells results apart by
 * msg.obj's type and replaces the matching adapter's contents. referesh fetches only the visible
 * list, and by default only when it is empty. Clicking a row opens ChatActivity with the other
 * party's id.
 */
package com.garvatro.bbs.activity;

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

import com.garvatro.bbs.BaseApplication;
import com.garvatro.bbs.R;
import com.garvatro.bbs.activity.adapter.FriendAdapter;
import com.garvatro.bbs.activity.adapter.MessageAdapter;
import com.garvatro.bbs.http.ZHttpTask;
import com.garvatro.bbs.http.ZTFriend;
import com.garvatro.bbs.http.ZTMyPM;

/**
 * 
 * @ClassName: MessageActivity
 * @Description: 站内短信列表界面类
 */
public class MessageActivity extends BaseActivity {
	private FriendAdapter mapFriend;
	MessageAdapter mapMessage;
	private ListView mlvFriend;
	ListView mlvMessage;
	private View mBtnErrorReply;

	/**
	 * Each task is paired with one adapter; the listener reads results from these fields and not
	 * from msg.obj.
	 */
	private ZTFriend mtFriend = new ZTFriend();
	private ZTMyPM mtMessage = new ZTMyPM();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_message);

		setupViews();
		mapFriend = new FriendAdapter(this);
		mlvFriend.setAdapter(mapFriend);
		mapMessage = new MessageAdapter(this);
		mlvMessage.setAdapter(mapMessage);
		setupTasker();

		// The first load waits for the idle queue and passes force false, so it fetches whichever
		// list the layout shows first.
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			@Override
			public boolean queueIdle() {
				referesh(false);
				return false;
			}
		});
	}

	private void setupTasker() {
		ZHttpTask.OnEventListener listener = new ZHttpTask.OnEventListener() {
			@Override
			public void onFinished(Message msg) {
				dismissRequestDialog();
				// Any what other than TID_MSG only closes the dialog.
				if (msg.what == ZHttpTask.TID_MSG) {
					if (msg.obj != null) {
						if (msg.obj instanceof ZTFriend) {
							if (mtFriend.responseSuccess()) {
								if (mtFriend.mItems != null) {
									// clearAll before adding makes each successful load replace
									// the list rather than append to it.
									mapFriend.clearAll();
									int n = mtFriend.mItems.size();
									for (int i = 0; i < n; i++) {
										mapFriend
												.add(mtFriend.mItems.get(i));
									}
									mtFriend.mItems.clear();
									mtFriend.mItems = null;
								}
								// Returning here keeps the retry button hidden; a success with
								// null mItems also returns and leaves the adapter unchanged.
								return;
							}
						} else if (msg.obj instanceof ZTMyPM) {
							if (mtMessage.responseSuccess()) {
								if (mtMessage.mItems != null) {
									mapMessage.clearAll();
									int n = mtMessage.mItems.size();
									for (int i = 0; i < n; i++) {
										mapMessage.add(mtMessage.mItems
												.get(i));
									}
									mtMessage.mItems.clear();
									mtMessage.mItems = null;
								}
								return;
							}
						}
					}
					// This point is reached when what == TID_MSG but msg.obj is null, of another type,
					// or the response failed.
					mBtnErrorReply.setVisibility(View.VISIBLE);
				}
			}
		};

		mtFriend.setOnEventListener(listener);
		mtMessage.setOnEventListener(listener);

	}

	/**
	 * force is true for the retry and title-bar buttons and false for tab switches and the first
	 * load. For example, switching to friends with 3 rows already loaded fetches nothing, while 0
	 * rows starts a fetch; if neither list is visible nothing is requested.
	 */
	private void referesh(boolean force) {
		try {
			// The button is hidden first and shown again if starting the request throws.
			mBtnErrorReply.setVisibility(View.GONE);
			if (mlvFriend.getVisibility() == View.VISIBLE) {
				if (force || mapFriend.getCount() == 0) {
					showRequestDialog();
					mtFriend.execute();
				}
			} else if (mlvMessage.getVisibility() == View.VISIBLE) {
				if (force || mapMessage.getCount() == 0) {
					showRequestDialog();
					mtMessage.execute();
				}
			}
		} catch (Exception e) {
			mBtnErrorReply.setVisibility(View.VISIBLE);
		}
	}

	private void setupViews() {
		mlvMessage = (ListView) findViewById(R.id.list_message);
		mlvMessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Object obj = parent.getItemAtPosition(position);
				if (obj != null && obj instanceof ZTMyPM.ZTMyPMData) {
					ZTMyPM.ZTMyPMData data = (ZTMyPM.ZTMyPMData) obj;
					// isComeMsg decides which id is the other party: msgfromid when it returns
					// true, msgtoid otherwise.
					if (BaseApplication.isComeMsg(data.msgfromid)) {
						ChatActivity
								.startChar(MessageActivity.this, data.msgfromid);
					} else {
						ChatActivity.startChar(MessageActivity.this, data.msgtoid);
					}
				}
			}
		});

		mlvFriend = (ListView) findViewById(R.id.list_friend);
		mlvFriend.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Object obj = parent.getItemAtPosition(position);
				if (obj != null && obj instanceof ZTFriend.ZTFriendData) {
					ZTFriend.ZTFriendData data = (ZTFriend.ZTFriendData) obj;
					ChatActivity.startChar(MessageActivity.this, data.uid);
				}
			}
		});

		mBtnErrorReply = findViewById(R.id.btn_error_retry);
		mBtnErrorReply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				referesh(true);
			}
		});

		View backbtn = findViewById(R.id.top_title_bar2_goback);
		backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		View btnRef = findViewById(R.id.top_title_bar2_rightbtn);
		btnRef.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				referesh(true);
			}
		});
		// Tab labels are set in code: private messages first, friends second.
		RadioButton btnF = (RadioButton) findViewById(R.id.top_title_bar2_first);
		btnF.setText("站内短信");
		RadioButton btnS = (RadioButton) findViewById(R.id.top_title_bar2_second);
		btnS.setText("站内好友");
		RadioGroup topGroup = (RadioGroup) findViewById(R.id.top_title_btngroup);
		topGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each tab hides the other list, animates the shown one in and loads it only if it
				// is still empty.
				if (R.id.top_title_bar2_first == checkedId) {
					mlvFriend.setVisibility(View.GONE);
					mlvMessage.setVisibility(View.VISIBLE);
					mlvMessage
							.startAnimation(AnimationUtils.loadAnimation(
									MessageActivity.this, R.anim.transition_in));
					referesh(false);
				} else if (R.id.top_title_bar2_second == checkedId) {
					mlvMessage.setVisibility(View.GONE);
					mlvFriend.setVisibility(View.VISIBLE);
					mlvFriend
							.startAnimation(AnimationUtils.loadAnimation(
									MessageActivity.this, R.anim.transition_in));
					referesh(false);
				}
			}
		});
	}
}
