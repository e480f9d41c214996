/*
 * Exercises the home screen: launching through the splash activity, the first page of hot threads,
 * pull-to-refresh, recovery through the retry button, and opening a row. The home helper builds
 * MainActivity and waits until either thread rows or the retry button appear, so callers can test
 * either outcome. Rows are counted net of header views, because the adapter includes them. One
 * test posts a thread through ZTNewThread while logged in and expects the next pull to append
 * exactly that thread.
 */
package com.garvatro.bbs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvatro.bbs.ForumTestCase;
import com.garvatro.bbs.R;
import com.garvatro.bbs.config.Configs;
import com.garvatro.bbs.http.ZTHotThread;
import com.garvatro.bbs.http.ZTLogin;
import com.garvatro.bbs.http.ZTNewThread;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends ForumTestCase {

	private MainActivity home() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.list);
		// Either outcome ends the wait, so a down server does not stall the helper.
		waitFor(() -> rows(list) > 0 || home.findViewById(R.id.btn_error_retry).getVisibility() == View.VISIBLE);
		return home;
	}

	private static int rows(ListView list) {
		// Headers are part of the adapter count; for example, 16 adapter items with one header
		// means 15 thread rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount();
	}

	/**
	 * Feeds a down, move and up sequence straight to onTouchEvent, dragging from y 0 to y 400 at x
	 * 10, with every event sharing one timestamp.
	 */
	private static void pullDown(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 400, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 400, 0));
	}

	@Test
	public void launcherOpensTheHomeScreenWithTheHotThreads() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.garvatro.bbs");
		assertEquals(FlashActivity.class.getName(), launch.getComponent().getClassName());
		FlashActivity flash = Robolectric.buildActivity(FlashActivity.class, launch).setup().get();
		// The splash screen starts MainActivity asynchronously, so the test peeks until an intent
		// is queued and only then takes it.
		waitFor(() -> shadowOf(flash).peekNextStartedActivity() != null);
		Intent next = shadowOf(flash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(flash.isFinishing());

		MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals(Configs.FormeName, ((TextView) home.findViewById(R.id.forum_name)).getText());
		ListView list = (ListView) home.findViewById(R.id.list);
		waitFor(() -> rows(list) > 0);
		assertEquals(15, rows(list));
		// The first thread row sits right after the headers, so its adapter position equals the
		// header count.
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals("论坛维护通知", ((TextView) row.findViewById(R.id.posts_list_item_title)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.posts_list_item_author_time)).getText().toString().startsWith("admin "));
		assertEquals("0回应", ((TextView) row.findViewById(R.id.posts_list_item_replynum)).getText().toString());
		assertTrue(((TextView) home.findViewById(R.id.refresh_newest_date)).getText().length() > 0);
	}

	@Test
	public void pullingDownAddsOnlyTheThreadsTheListLacks() throws Exception {
		MainActivity home = home();
		ListView list = (ListView) home.findViewById(R.id.list);
		pullDown(list);
		// With nothing new on the server, the pull must show the no-new-data toast and leave the
		// 15 rows unchanged.
		waitFor(() -> ShadowToast.showedToast("暂无最新数据，请稍候再刷新"));
		assertEquals(15, rows(list));

		ZTLogin alice = login("alice", "alice123");
		ZTNewThread post = new ZTNewThread();
		post.fid = 2;
		post.subject = "新的话题";
		post.message = "内容";
		post.setFormhash(alice.formhash);
		runTask(post);
		assertTrue(post.responseSuccess());
		pullDown(list);
		// The new thread must add exactly one row, making 16, at the end; position header count
		// plus 15 is that last row.
		waitFor(() -> rows(list) == 16);
		ZTHotThread.ZTHotThreadData added = (ZTHotThread.ZTHotThreadData) list.getAdapter().getItem(list.getHeaderViewsCount() + 15);
		assertEquals("新的话题", added.subject);
	}

	@Test
	public void retryButtonFillsTheListOnceTheServerIsBack() {
		server.down = true;
		MainActivity home = home();
		View retry = home.findViewById(R.id.btn_error_retry);
		ListView list = (ListView) home.findViewById(R.id.list);
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertEquals(0, rows(list));

		server.down = false;
		retry.performClick();
		// The retry button hides as soon as it is clicked, before the reload finishes.
		assertEquals(View.GONE, retry.getVisibility());
		waitFor(() -> rows(list) == 15);
	}

	@Test
	public void tappingARowOpensThatThread() {
		MainActivity home = home();
		ListView list = (ListView) home.findViewById(R.id.list);
		// Position 1 past the headers picks the second thread, so the intent check does not rely
		// on the first row.
		int position = list.getHeaderViewsCount() + 1;
		ZTHotThread.ZTHotThreadData data = (ZTHotThread.ZTHotThreadData) list.getAdapter().getItem(position);
		shadowOf(list).performItemClick(position);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(PostContentActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(data.tid, intent.getIntExtra("tid", 0));
		assertEquals(data.subject, intent.getStringExtra("title"));
	}
}
