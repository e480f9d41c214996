/*
 * Checks how a thread is rendered into the WebView and paged. open builds PostContentActivity for
 * a thread id and stores the WebView's shadow in fields that the other helpers read, so it must
 * run first. load clicks a control, waits until the shadow records a new loadDataWithBaseURL call
 * and returns its HTML. floors extracts the floor numbers from that HTML, and pageNo reads the
 * current/total label. The tests cover ten floors per page, refresh, author-only order, a refused
 * thread, an eleven-post thread, and a link that no app can open.
 */
package com.garvatro.bbs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.garvatro.bbs.ForumTestCase;
import com.garvatro.bbs.R;
import com.garvatro.bbs.common.Common;
import com.garvatro.bbs.config.Configs;
import com.garvatro.bbs.http.ZTSendReply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class PostContentTest extends ForumTestCase {
	private PostContentActivity content;
	private ShadowWebView web;

	private void open(int tid) {
		Intent intent = new Intent().putExtra("tid", tid).putExtra("fid", 1)
				.putExtra("title", "大家平时用什么手机看论坛？").putExtra("author", "alice");
		content = Robolectric.buildActivity(PostContentActivity.class, intent).setup().get();
		web = shadowOf((WebView) content.findViewById(R.id.bbs_posts_content_webview));
	}

	/** Clicks the view and returns the next page the WebView gets. */
	private String load(View v) {
		ShadowWebView.LoadDataWithBaseURL before = web.getLastLoadDataWithBaseURL();
		v.performClick();
		// The comparison is by reference, so a reload that produces identical HTML still counts as
		// a new page, as long as a new load call was recorded.
		waitFor(() -> web.getLastLoadDataWithBaseURL() != before);
		return web.getLastLoadDataWithBaseURL().data;
	}

	private static List<Integer> floors(String html) {
		List<Integer> floors = new ArrayList<Integer>();
		// Captures the digits before the floor suffix; for example, markup ending in
		// class="floor">12 楼< adds 12.
		Matcher m = Pattern.compile("class=\"floor\">(\\d+) 楼<").matcher(html);
		while (m.find()) {
			floors.add(Integer.valueOf(m.group(1)));
		}
		return floors;
	}

	private String pageNo() {
		return ((TextView) content.findViewById(R.id.bottom_center_text)).getText().toString();
	}

	@Test
	public void threadIsShownPageByPageAndByItsAuthorOnly() {
		open(2);
		waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
		String html = web.getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<h1>大家平时用什么手机看论坛？</h1>"));
		assertTrue(html.contains("查看: 129 &nbsp; 回复: 14"));
		assertTrue(html.contains("<img src=\"" + Configs.AvatarUrl.replace("{uid}", "2") + "\">"));
		assertTrue(html.contains("<dt class=\"un\" id=\"un_2\">alice :</dt><dd class=\"time\">"
				+ Common.changeTime2Date(1717300000L) + "</dd>"));
		assertTrue(html.contains("<div class=\"cont\">我一直用客户端看，比网页版方便多了。你们呢？</div>"));
		// Page one holds floors 1 to 10 of the 15, so the label reads 1/2 and the next page holds
		// floors 11 to 15.
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), floors(html));
		assertEquals("1/2", pageNo());
		assertEquals(Arrays.asList(11, 12, 13, 14, 15), floors(load(content.findViewById(R.id.bottom_right_btn))));
		assertEquals("2/2", pageNo());
		assertEquals(10, floors(load(content.findViewById(R.id.bottom_left_btn))).size());
		assertEquals("1/2", pageNo());
		// Refresh reloads page one, and the view count must rise from 129 to 132.
		assertTrue(load(content.findViewById(R.id.posts_content_topbar_refreshbtn)).contains("查看: 132"));

		content.findViewById(R.id.posts_content_topbar_orderbtn).performClick();
		// The order dialog is looked up once here and reused for the second choice below.
		Dialog order = ShadowDialog.getLatestDialog();
		html = load(order.findViewById(R.id.order_author));
		// Author-only mode keeps the author's floors 1, 4, 7, 10 and 13, which fit on a single
		// page, so the label reads 1/1.
		assertEquals(Arrays.asList(1, 4, 7, 10, 13), floors(html));
		assertTrue(html.contains("第13楼"));
		assertEquals("1/1", pageNo());
		content.findViewById(R.id.posts_content_topbar_orderbtn).performClick();
		assertEquals(10, floors(load(order.findViewById(R.id.order_all))).size());
		assertEquals("1/2", pageNo());
	}

	@Test
	public void refusedThreadShowsTheServersMessageAndTheRetryButton() {
		open(99);
		View retry = content.findViewById(R.id.btn_error_retry);
		waitFor(() -> retry.getVisibility() == View.VISIBLE);
		assertEquals("抱歉，指定的主题不存在或已被删除或正在被审核", ShadowToast.getTextOfLatestToast());
		// A refused thread never calls loadDataWithBaseURL.
		assertNull(web.getLastLoadDataWithBaseURL());
	}

	@Test
	public void lastPostOfATenPlusOneThreadIsOnItsOwnPage() throws Exception {
		String formhash = login("bob", "bob123").formhash;
		// Eight replies numbered 4 to 11 are posted, which brings the thread to eleven floors, so
		// it must start with three.
		for (int i = 4; i <= 11; i++) {
			ZTSendReply reply = new ZTSendReply();
			reply.tid = 14;
			reply.message = "第" + i + "楼";
			reply.setFormhash(formhash);
			runTask(reply);
		}
		open(14);
		waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
		assertEquals(10, floors(web.getLastLoadDataWithBaseURL().data).size());
		assertEquals("1/2", pageNo());
		// Eleven posts at ten per page give two pages, and the second holds only floor 11.
		assertEquals(Arrays.asList(11), floors(load(content.findViewById(R.id.bottom_right_btn))));
		assertEquals("2/2", pageNo());
	}

	@Test
	public void aLinkNoAppOpensLeavesTheThreadOpen() {
		open(2);
		// checkActivities(true) makes starting an intent that matches no activity throw, so the
		// ftp link goes down the no-handler path.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		WebView view = (WebView) content.findViewById(R.id.bbs_posts_content_webview);
		// The client must report the URL as handled, and the activity must stay open even though
		// no app could open the link.
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "ftp://forum.example/a.zip"));
		assertFalse(content.isFinishing());
	}
}
