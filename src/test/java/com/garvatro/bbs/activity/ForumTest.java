/*
 * Covers the forum-list screen: reaching it from home, recovering from a server outage,
 * refreshing, collecting a forum into the second tab, and switching tabs back. Each test builds
 * ForumActivity and sets the shared server's down flag before or after construction to decide
 * whether the first load fails. It then waits for the adapter to reach the three forums the server
 * returns. Rows on the forum list and on the favourites list both open PostsActivity, and one
 * helper checks that intent's fid and name extras.
 */
package com.garvatro.bbs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvatro.bbs.ForumTestCase;
import com.garvatro.bbs.R;
import com.garvatro.bbs.http.ZTHotForum;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ForumTest extends ForumTestCase {

	/**
	 * Checks that the intent targets PostsActivity with the given fid and name extras. A missing
	 * fid reads as 0, so expecting 0 would not catch an absent extra.
	 */
	private static void assertOpensForum(Intent intent, int fid, String name) {
		assertEquals(PostsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(fid, intent.getIntExtra("fid", 0));
		assertEquals(name, intent.getStringExtra("name"));
	}

	@Test
	public void homeOpensTheForumsWhichRetryRefreshAndOpenAForum() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView hot = (ListView) home.findViewById(R.id.list);
		waitFor(() -> hot.getAdapter().getCount() > hot.getHeaderViewsCount());
		home.findViewById(R.id.nav_forum).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(ForumActivity.class.getName(), next.getComponent().getClassName());

		// The flag is set before the activity is built so that its first load fails and the retry
		// button appears. It is cleared before retry is clicked so that the second load succeeds.
		server.down = true;
		ForumActivity forum = Robolectric.buildActivity(ForumActivity.class, next).setup().get();
		View retry = forum.findViewById(R.id.btn_error_retry);
		waitFor(() -> retry.getVisibility() == View.VISIBLE);
		server.down = false;
		retry.performClick();
		ListView list = (ListView) forum.findViewById(R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 3);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("综合讨论", ((TextView) row.findViewById(R.id.forum_list_item_name)).getText().toString());
		// The counts label joins topics, posts and today's count with two spaces between parts;
		// the first forum here has 12, 28 and 0.
		assertEquals("主题:12  帖数:28  今日:0", ((TextView) row.findViewById(R.id.forum_list_item_counts)).getText().toString());

		// The refresh is detected by object identity. The count stays at 3, so only a new item
		// instance at position 0 proves the list was reloaded.
		Object first = list.getAdapter().getItem(0);
		forum.findViewById(R.id.top_title_bar2_rightbtn).performClick();
		waitFor(() -> list.getAdapter().getCount() == 3 && list.getAdapter().getItem(0) != first);

		shadowOf(list).performItemClick(0);
		assertOpensForum(shadowOf(forum).getNextStartedActivity(), 1, "综合讨论");
	}

	@Test
	public void collectedForumIsListedOnTheSecondTabAndOpens() {
		ForumActivity forum = Robolectric.buildActivity(ForumActivity.class).setup().get();
		ListView list = (ListView) forum.findViewById(R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 3);
		// The item at position 1 is kept so that its fid and name can be compared with the
		// favourite row and with the intent it opens.
		ZTHotForum.ZTHotForumData data = (ZTHotForum.ZTHotForumData) list.getAdapter().getItem(1);
		View collect = list.getAdapter().getView(1, null, list).findViewById(R.id.forum_list_item_collect);
		collect.performClick();
		assertTrue(ShadowToast.showedToast("收藏成功"));
		collect.performClick();
		assertEquals("此版面已经收藏", ShadowToast.getTextOfLatestToast());

		// The favourites list is checked right after the tab click with no wait, so its adapter
		// must already hold the one collected forum.
		forum.findViewById(R.id.top_title_bar2_second).performClick();
		ListView fav = (ListView) forum.findViewById(R.id.list_fav);
		assertEquals(View.VISIBLE, fav.getVisibility());
		assertEquals(1, fav.getAdapter().getCount());
		View row = fav.getAdapter().getView(0, null, fav);
		assertEquals(data.name, ((TextView) row.findViewById(R.id.fav_list_item_title)).getText().toString());
		shadowOf(fav).performItemClick(0);
		assertOpensForum(shadowOf(forum).getNextStartedActivity(), data.fid, data.name);
	}

	@Test
	public void firstTabReloadingTheFailedListHidesTheFavourites() {
		// Starting with the server down leaves the first tab in its error state. Switching to the
		// favourites tab and back to the first must then reload the list and hide list_fav again.
		server.down = true;
		ForumActivity forum = Robolectric.buildActivity(ForumActivity.class).setup().get();
		View retry = forum.findViewById(R.id.btn_error_retry);
		waitFor(() -> retry.getVisibility() == View.VISIBLE);
		forum.findViewById(R.id.top_title_bar2_second).performClick();
		server.down = false;
		forum.findViewById(R.id.top_title_bar2_first).performClick();
		ListView list = (ListView) forum.findViewById(R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, forum.findViewById(R.id.list_fav).getVisibility());
	}
}
