/*
 * Drives a thread from its content screen into the local favourites and back out again, using
 * activities built by Robolectric. The test opens PostContentActivity with thread extras and waits
 * for the WebView to receive HTML. It then collects the thread twice, reaches FavoritActivity
 * through the home screen's navigation intent, and checks that the single stored row reopens the
 * same thread. The favourite written by the first screen has to be visible to the later
 * FavoritActivity, so the steps must run in this order.
 */
package com.garvatro.bbs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvatro.bbs.ForumTestCase;
import com.garvatro.bbs.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FavoritTest extends ForumTestCase {

	@Test
	public void collectedThreadIsListedOnTheLocalTabAndOpens() {
		Intent intent = new Intent().putExtra("tid", 3).putExtra("fid", 1)
				.putExtra("title", "分享几张周末拍的照片").putExtra("author", "bob");
		PostContentActivity content = Robolectric.buildActivity(PostContentActivity.class, intent).setup().get();
		WebView web = (WebView) content.findViewById(R.id.bbs_posts_content_webview);
		// The test waits for the first loadDataWithBaseURL call, so the thread fetch has finished
		// before the collect button is pressed.
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		View collect = content.findViewById(R.id.posts_content_topbar_collectionbtn);
		collect.performClick();
		assertTrue(ShadowToast.showedToast("收藏成功"));
		// A second click on the same thread shows a different, already-collected message. The
		// later count of exactly 1 confirms that no duplicate was stored.
		collect.performClick();
		assertEquals("此帖已经收藏", ShadowToast.getTextOfLatestToast());

		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView hot = (ListView) home.findViewById(R.id.list);
		// The home list's adapter count includes header views, so data has arrived only once it
		// holds more items than headers.
		waitFor(() -> hot.getAdapter().getCount() > hot.getHeaderViewsCount());
		home.findViewById(R.id.nav_collection).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(FavoritActivity.class.getName(), next.getComponent().getClassName());

		// The intent captured from the navigation click is reused, so FavoritActivity starts with
		// whatever extras home put on it.
		FavoritActivity fav = Robolectric.buildActivity(FavoritActivity.class, next).setup().get();
		ListView list = (ListView) fav.findViewById(R.id.list_local_fav);
		waitFor(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("分享几张周末拍的照片", ((TextView) row.findViewById(R.id.fav_list_item_title)).getText().toString());
		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(fav).getNextStartedActivity();
		assertEquals(PostContentActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(3, open.getIntExtra("tid", 0));
		assertEquals("分享几张周末拍的照片", open.getStringExtra("title"));
	}
}
