/*
 * A ListView with a pull-to-refresh header. Touch handling tracks a downward drag from the top of
 * the list, moves the header into view by the drag distance and sets its text by state. Releasing
 * past the header's height switches to refreshing and calls the listener. The owner must then call
 * onRefreshComplete to hide the header and allow another pull.
 */
package com.garvatro.bbs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新ListView
 */
public class PullDownListView extends ListView {
	/**
	 * States run DONE, then PULL or RELEASE while dragging, then REFRESHING after a release past
	 * the threshold, and back to DONE through onRefreshComplete.
	 */
	private static final int STATE_DONE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	private LinearLayout mHeaderView;
	private TextView mTipsView;
	private int mHeaderHeight;
	private int mState = STATE_DONE;
	private boolean mRecording = false;
	private float mStartY;
	private OnRefreshListener mRefreshListener;

	public PullDownListView(Context context) {
		super(context);
		init(context);
	}

	public PullDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullDownListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// 50 dp converted to pixels and rounded; at density 2.0 this is 100 px.
		mHeaderHeight = (int) (50 * context.getResources().getDisplayMetrics().density + 0.5f);
		mTipsView = new TextView(context);
		mTipsView.setGravity(Gravity.CENTER);
		mTipsView.setText("下拉刷新");
		mHeaderView = new LinearLayout(context);
		mHeaderView.setOrientation(LinearLayout.VERTICAL);
		mHeaderView.addView(mTipsView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mHeaderHeight));
		setHeaderOffset(0);
		// Added as a non-selectable header with no data, so the list counts it among header views
		// but it takes no item clicks.
		addHeaderView(mHeaderView, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	public void onRefreshComplete() {
		mState = STATE_DONE;
		mTipsView.setText("下拉刷新");
		setHeaderOffset(0);
	}

	/** 头部露出的高度，0为隐藏 */
	private void setHeaderOffset(int offset) {
		// The top padding is offset minus height. An offset of 0 gives -height and hides the
		// header, and an offset equal to height shows it fully.
		mHeaderView.setPadding(0, offset - mHeaderHeight, 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (getFirstVisiblePosition() == 0) {
				mRecording = true;
				mStartY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag that starts below the top begins recording once the first item scrolls into
			// view, using that point as the start.
			if (!mRecording && getFirstVisiblePosition() == 0) {
				mRecording = true;
				mStartY = ev.getY();
			}
			if (mRecording && mState != STATE_REFRESHING) {
				int dy = (int) (ev.getY() - mStartY);
				if (dy > 0) {
					// With a 100 px header, a 130 px drag gives RELEASE and a 30 px top padding,
					// while a 60 px drag gives PULL and -40.
					mState = dy > mHeaderHeight ? STATE_RELEASE : STATE_PULL;
					mTipsView.setText(mState == STATE_RELEASE ? "松开刷新" : "下拉刷新");
					setHeaderOffset(dy);
				} else if (mState != STATE_DONE) {
					mState = STATE_DONE;
					setHeaderOffset(0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancel never starts a refresh. While refreshing, lifting the finger leaves the
			// header shown.
			if (mState == STATE_RELEASE && ev.getAction() == MotionEvent.ACTION_UP) {
				mState = STATE_REFRESHING;
				mTipsView.setText("正在刷新...");
				setHeaderOffset(mHeaderHeight);
				if (mRefreshListener != null) {
					mRefreshListener.onRefresh();
				}
			} else if (mState != STATE_REFRESHING) {
				mState = STATE_DONE;
				setHeaderOffset(0);
			}
			mRecording = false;
			break;
		}
		// Events always pass on to ListView, so normal scrolling continues during a pull.
		return super.onTouchEvent(ev);
	}
}
