/*
 * Checks that reading threads records them as history, that HistoryActivity lists them newest
 * first and reopens them, and that all of them can be deleted after a confirmation. The read
 * helper opens a thread and waits for its page to load. Two reads in a fixed order set up the
 * expected ordering. After the delete is confirmed, the test checks both the adapter and DataBase
 * directly.
 */
package com.garvatro.bbs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvatro.bbs.ForumTestCase;
import com.garvatro.bbs.R;
import com.garvatro.bbs.db.DataBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class HistoryTest extends ForumTestCase {

	/**
	 * Builds PostContentActivity with tid, fid 1, title and author extras, then waits until the
	 * WebView has been given HTML so the visit has finished loading before the next step.
	 */
	private static void read(int tid, String title, String author) {
		Intent intent = new Intent().putExtra("tid", tid).putExtra("fid", 1).putExtra("title", title).putExtra("author", author);
		PostContentActivity content = Robolectric.buildActivity(PostContentActivity.class, intent).setup().get();
		WebView web = (WebView) content.findViewById(R.id.bbs_posts_content_webview);
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
	}

	@Test
	public void openedThreadsAreListedNewestFirstOpenAndCanAllBeDeleted() {
		read(3, "分享几张周末拍的照片", "bob");
		read(13, "Android 客户端测试版下载", "admin");
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView hot = (ListView) home.findViewById(R.id.list);
		waitFor(() -> hot.getAdapter().getCount() > hot.getHeaderViewsCount());
		home.findViewById(R.id.nav_history).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(HistoryActivity.class.getName(), next.getComponent().getClassName());

		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, next).setup().get();
		ListView list = (ListView) history.findViewById(R.id.list);
		// Thread 13 was read last, so it must be row 0, and thread 3 must be row 1.
		waitFor(() -> list.getAdapter().getCount() == 2);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Android 客户端测试版下载", ((TextView) row.findViewById(R.id.fav_list_item_title)).getText().toString());
		// The subtitle must begin with the author and a space; whatever follows is not pinned.
		assertTrue(((TextView) row.findViewById(R.id.fav_list_item_subtitle)).getText().toString().startsWith("admin "));
		row = list.getAdapter().getView(1, null, list);
		assertEquals("分享几张周末拍的照片", ((TextView) row.findViewById(R.id.fav_list_item_title)).getText().toString());

		// Clicking row 1 must reopen thread 3 with the stored title and author, so the history has
		// to keep all three extras.
		shadowOf(list).performItemClick(1);
		Intent intent = shadowOf(history).getNextStartedActivity();
		assertEquals(PostContentActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(3, intent.getIntExtra("tid", 0));
		assertEquals("分享几张周末拍的照片", intent.getStringExtra("title"));
		assertEquals("bob", intent.getStringExtra("author"));

		history.findViewById(R.id.top_title_bar1_rightbtn).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定删除所有记录？", shadowOf(ask).getMessage().toString());
		// Showing the confirmation dialog must not delete anything; rows go only after the
		// positive button is pressed.
		assertEquals(2, list.getAdapter().getCount());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getAdapter().getCount() == 0);
		// The database is queried directly to prove that the records left storage and not just the
		// adapter.
		assertTrue(DataBase.getInst().gFavHistoryPost(2).isEmpty());
	}
}
