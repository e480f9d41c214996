/*
 * Drives the forum thread list screen under Robolectric against the test server from
 * ForumTestCase. open() launches the list for forum 1 and waits for the first page. click() taps a
 * control and waits until the adapter returns a different first item, then checks the page label
 * and row count; assertButtons checks which of the four paging buttons are enabled. One test walks
 * the paging buttons and refresh, then checks the extras sent when a row is tapped. The other
 * switches the order dialog between its top-only and full views.
 */
package com.garvatro.bbs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvatro.bbs.ForumTestCase;
import com.garvatro.bbs.R;
import com.garvatro.bbs.http.ZTHotThread;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PostsTest extends ForumTestCase {
	/**
	 * Set by open(); every helper below reads these fields, so open() must run first in each test.
	 */
	private PostsActivity posts;
	private ListView list;
	private TextView pageNo;

	private void open() {
		Intent intent = new Intent().putExtra("fid", 1).putExtra("name", "综合讨论");
		posts = Robolectric.buildActivity(PostsActivity.class, intent).setup().get();
		list = (ListView) posts.findViewById(R.id.list);
		pageNo = (TextView) posts.findViewById(R.id.bottom_center_text);
		// The list loads asynchronously, so the tests wait for at least one row before reading the
		// adapter.
		waitFor(() -> list.getAdapter().getCount() > 0);
	}

	private void click(View v, String page, int rows) {
		// Row 0 is compared by reference, so the wait ends once the adapter returns a different
		// object. Refresh on page 1 shows the same page, so it passes only if the reload yields a
		// new object.
		Object before = list.getAdapter().getItem(0);
		v.performClick();
		waitFor(() -> list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) != before);
		assertEquals(page, pageNo.getText().toString());
		assertEquals(rows, list.getAdapter().getCount());
	}

	private ZTHotThread.ZTHotThreadData row(int i) {
		return (ZTHotThread.ZTHotThreadData) list.getAdapter().getItem(i);
	}

	private void assertButtons(boolean first, boolean prev, boolean next, boolean last) {
		assertEquals(first, posts.findViewById(R.id.bottom_leftmost_btn).isEnabled());
		assertEquals(prev, posts.findViewById(R.id.bottom_left_btn).isEnabled());
		assertEquals(next, posts.findViewById(R.id.bottom_right_btn).isEnabled());
		assertEquals(last, posts.findViewById(R.id.bottom_rightmost_btn).isEnabled());
	}

	@Test
	public void pageButtonsFetchTheirPagesAndATapOpensTheThread() {
		open();
		assertEquals("综合讨论", ((TextView) posts.findViewById(R.id.posts_topbar_title)).getText().toString());
		assertEquals("1/2", pageNo.getText().toString());
		assertEquals(10, list.getAdapter().getCount());
		assertEquals(1, row(0).tid);
		// On page 1 of 2, first and previous are disabled while next and last are enabled; page 2
		// reverses this, as checked after the first click.
		assertButtons(false, false, true, true);

		click(posts.findViewById(R.id.bottom_right_btn), "2/2", 2);
		assertButtons(true, true, false, false);
		click(posts.findViewById(R.id.bottom_leftmost_btn), "1/2", 10);
		click(posts.findViewById(R.id.bottom_rightmost_btn), "2/2", 2);
		click(posts.findViewById(R.id.bottom_left_btn), "1/2", 10);
		assertButtons(false, false, true, true);
		click(posts.findViewById(R.id.posts_topbar_refreshbtn), "1/2", 10);

		ZTHotThread.ZTHotThreadData data = row(1);
		// Tapping the second row must start the thread screen with that row's tid, subject and
		// author, plus fid 1 from open().
		shadowOf(list).performItemClick(1);
		Intent intent = shadowOf(posts).getNextStartedActivity();
		assertEquals(PostContentActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(data.tid, intent.getIntExtra("tid", 0));
		assertEquals(1, intent.getIntExtra("fid", 0));
		assertEquals(data.subject, intent.getStringExtra("title"));
		assertEquals(data.author, intent.getStringExtra("author"));
	}

	@Test
	public void orderDialogSwitchesBetweenTopAndAllThreads() {
		open();
		posts.findViewById(R.id.posts_topbar_orderbtn).performClick();
		Dialog order = ShadowDialog.getLatestDialog();
		assertTrue(order.isShowing());
		// Choosing top threads leaves one page with one row, thread 1, and closes the dialog.
		click(order.findViewById(R.id.order_show_top), "1/1", 1);
		assertEquals(1, row(0).tid);
		assertFalse(order.isShowing());

		// The earlier dialog's view is clicked again after this tap, so the test relies on the
		// order button reshowing the same dialog object.
		posts.findViewById(R.id.posts_topbar_orderbtn).performClick();
		click(order.findViewById(R.id.order_show_all), "1/2", 10);
	}
}
