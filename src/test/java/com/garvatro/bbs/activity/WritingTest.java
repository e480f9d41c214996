/*
 * Tests writing to the forum from the UI: replying in a thread, posting a new thread, and listing
 * network favourites, each tried first while logged out and then after login. assertSentToLogin
 * checks the toast and the login redirect that gated actions produce. page() reads the HTML last
 * loaded into a WebView, and reply() opens the reply bar, types the text and sends it. Two tests
 * begin with the server down, so the screen holds no page data when the post is made, and they
 * check that posting still succeeds once the server is back.
 */
package com.garvatro.bbs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garvatro.bbs.ForumTestCase;
import com.garvatro.bbs.R;
import com.garvatro.bbs.http.ZHttpTask;
import com.garvatro.bbs.http.ZTHotForumDisplay;
import com.garvatro.bbs.http.ZTHotThread;
import com.garvatro.bbs.http.ZTMyFavThread;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class WritingTest extends ForumTestCase {

	/** Checks that a logged-out action toasted and opened the login screen. */
	private static void assertSentToLogin(Activity a) {
		assertEquals("您好：请先登录再进行此操作", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	private static String page(WebView web) {
		// Gives an empty string before the first load, so contains() checks are false instead of
		// throwing on null.
		return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	private static void reply(PostContentActivity thread, String text) {
		thread.findViewById(R.id.bottom_rightmost_btn).performClick();
		// The reply bar must be visible after the tap, which needs a logged-in user; the test
		// checks the logged-out redirect first.
		assertEquals(View.VISIBLE, thread.findViewById(R.id.bbs_posts_content_reply_layout).getVisibility());
		((EditText) thread.findViewById(R.id.bbs_notice_detail_reply_content)).setText(text);
		thread.findViewById(R.id.bbs_notice_detail_reply_send).performClick();
	}

	@Test
	public void replyIsPostedAndTheThreadReloadsAtItsLastPage() throws Exception {
		Intent intent = new Intent().putExtra("tid", 2).putExtra("fid", 1);
		PostContentActivity thread = Robolectric.buildActivity(PostContentActivity.class, intent).setup().get();
		WebView web = (WebView) thread.findViewById(R.id.bbs_posts_content_webview);
		// Waits until the first page has rendered; its text includes the 10th floor.
		waitFor(() -> page(web).contains("10 楼"));
		thread.findViewById(R.id.bottom_rightmost_btn).performClick();
		assertSentToLogin(thread);

		login("bob", "bob123");
		reply(thread, "");
		assertEquals("请输入回复内容", ShadowToast.getTextOfLatestToast());
		// After a successful reply the thread reloads at its last page, 2 of 2. That page's HTML
		// holds the new text and the 16th floor.
		reply(thread, "我也来说两句");
		waitFor(() -> page(web).contains("我也来说两句"));
		assertTrue(ShadowToast.showedToast("回复成功，正在刷新帖子列表..."));
		assertTrue(page(web).contains("16 楼"));
		assertEquals("2/2", ((TextView) thread.findViewById(R.id.bottom_center_text)).getText().toString());

		// With the cookies removed, the server rejects the reply as logged out. The screen shows
		// that message and hides the reply bar.
		ZHttpTask.removeCookies();
		reply(thread, "会话已过期");
		waitFor(() -> ShadowToast.showedToast("请先登录后才能继续浏览"));
		assertEquals(View.GONE, thread.findViewById(R.id.bbs_posts_content_reply_layout).getVisibility());
	}

	@Test
	public void replyWithoutAFormhashAsksSecureFirstThenPosts() throws Exception {
		// The thread opens while the server is down and lands on its retry state, so the reply is
		// sent without any page having loaded.
		server.down = true;
		Intent intent = new Intent().putExtra("tid", 2).putExtra("fid", 1);
		PostContentActivity thread = Robolectric.buildActivity(PostContentActivity.class, intent).setup().get();
		waitFor(() -> thread.findViewById(R.id.btn_error_retry).getVisibility() == View.VISIBLE);
		server.down = false;
		login("bob", "bob123");
		reply(thread, "页面没打开也能回复");
		WebView web = (WebView) thread.findViewById(R.id.bbs_posts_content_webview);
		waitFor(() -> page(web).contains("页面没打开也能回复"));
		assertTrue(ShadowToast.showedToast("回复成功，正在刷新帖子列表..."));
	}

	@Test
	public void newThreadIsPostedAndShowsInTheRefreshedForum() throws Exception {
		Intent intent = new Intent().putExtra("fid", 2).putExtra("name", "技术交流");
		ActivityController<PostsActivity> forumCtl = Robolectric.buildActivity(PostsActivity.class, intent).setup();
		PostsActivity forum = forumCtl.get();
		ListView list = (ListView) forum.findViewById(R.id.list);
		// Forum 2 starts with two threads.
		waitFor(() -> list.getAdapter().getCount() == 2);
		forum.findViewById(R.id.posts_topbar_replybtn).performClick();
		assertSentToLogin(forum);

		login("alice", "alice123");
		forum.findViewById(R.id.posts_topbar_replybtn).performClick();
		Intent next = shadowOf(forum).getNextStartedActivity();
		assertEquals(PublishPlateActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("fid", 0));
		// The forum is paused and stopped, as when the publish screen covers it, so that the
		// restart below checks its reload on return.
		forumCtl.pause().stop();
		PublishPlateActivity publish = Robolectric.buildActivity(PublishPlateActivity.class, next).setup().get();
		EditText title = (EditText) publish.findViewById(R.id.bbs_reply_title_edit);
		EditText content = (EditText) publish.findViewById(R.id.bbs_reply_content);
		View send = publish.findViewById(R.id.reply_plate_reply);
		send.performClick();
		// Title and content are checked in that order; each empty field stops the send with a
		// field error.
		assertEquals("请输入标题", title.getError());
		title.setText("模拟器上的闪退问题");
		send.performClick();
		assertEquals("请输入内容", content.getError());
		content.setText("打开帖子就闪退\n求助");
		send.performClick();
		waitFor(publish::isFinishing);
		assertTrue(ShadowToast.showedToast("发帖成功"));

		// Back in the forum, the new thread must come first, with three rows in all.
		forumCtl.restart().start().resume();
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("模拟器上的闪退问题", ((ZTHotThread.ZTHotThreadData) list.getAdapter().getItem(0)).subject);
	}

	@Test
	public void newThreadWithoutAFormhashAsksSecureFirstThenPosts() throws Exception {
		login("admin", "admin123");
		Intent intent = new Intent().putExtra("fid", 3);
		PublishPlateActivity publish = Robolectric.buildActivity(PublishPlateActivity.class, intent).setup().get();
		EditText title = (EditText) publish.findViewById(R.id.bbs_reply_title_edit);
		title.setText("服务器恢复通知");
		((EditText) publish.findViewById(R.id.bbs_reply_content)).setText("维护已完成");
		// The send fails while the server is down. The screen stays open with the title kept, and
		// a second send after recovery succeeds.
		server.down = true;
		publish.findViewById(R.id.reply_plate_reply).performClick();
		waitFor(() -> ShadowToast.showedToast("发帖失败，请稍候重试"));
		assertFalse(publish.isFinishing());
		assertEquals("服务器恢复通知", title.getText().toString());
		server.down = false;
		publish.findViewById(R.id.reply_plate_reply).performClick();
		waitFor(publish::isFinishing);
		assertEquals("发帖成功", ShadowToast.getTextOfLatestToast());
		// Fetching forum 3 directly with runTask shows that the new thread is stored on the server
		// and listed first.
		ZTHotForumDisplay forum = new ZTHotForumDisplay();
		forum.fid = 3;
		runTask(forum);
		assertEquals("服务器恢复通知", ((ZTHotThread.ZTHotThreadData) forum.mItems.get(0)).subject);
	}

	@Test
	public void networkFavouritesListTheUsersThreads() throws Exception {
		FavoritActivity fav = Robolectric.buildActivity(FavoritActivity.class).setup().get();
		RadioGroup tabs = (RadioGroup) fav.findViewById(R.id.top_title_btngroup);
		View netTab = fav.findViewById(R.id.top_title_bar2_second);
		// While logged out, the network tab does not stay selected: the first tab is checked again
		// and the login redirect fires.
		netTab.performClick();
		assertEquals(R.id.top_title_bar2_first, tabs.getCheckedRadioButtonId());
		assertSentToLogin(fav);

		login("alice", "alice123");
		netTab.performClick();
		ListView list = (ListView) fav.findViewById(R.id.list_net_fav);
		waitFor(() -> list.getAdapter().getCount() == 3);
		// Expected favourite thread ids, in list order.
		int[] tids = { 13, 3, 1 };
		for (int i = 0; i < 3; i++) {
			assertEquals(tids[i], ((ZTMyFavThread.ZTFavThreadData) list.getAdapter().getItem(i)).id);
		}
		// Row 1 is thread 3; tapping it opens that thread with its title.
		shadowOf(list).performItemClick(1);
		Intent next = shadowOf(fav).getNextStartedActivity();
		assertEquals(PostContentActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(3, next.getIntExtra("tid", 0));
		assertEquals("分享几张周末拍的照片", next.getStringExtra("title"));
	}
}
