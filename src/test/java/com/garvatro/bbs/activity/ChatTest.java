/*
 * Robolectric tests against the forum server set up by ForumTestCase. They cover the chat screen's
 * paging, refresh and sending, and starting a chat by tapping a post author's name in the post web
 * view. Tests log in through the base class where a session is needed.
 */
package com.garvatro.bbs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvatro.bbs.ForumTestCase;
import com.garvatro.bbs.R;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends ForumTestCase {

	private ChatActivity chat(int touid) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("touid", touid);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		// The chat counts as ready once ten message rows are listed, the newest page for this
		// conversation.
		waitFor(() -> rows(chat) == 10);
		return chat;
	}

	private static int rows(ChatActivity chat) {
		ListView list = (ListView) chat.findViewById(R.id.chat_content_listview);
		// The list counts header views, so they are subtracted to leave message rows only.
		return list.getCount() - list.getHeaderViewsCount();
	}

	/** The text of a view in message row i (0 is the oldest shown). */
	private static String text(ChatActivity chat, int i, int id) {
		ListView list = (ListView) chat.findViewById(R.id.chat_content_listview);
		// list.getAdapter() includes the headers, so the index is shifted by the header count.
		// Passing a null convertView builds a fresh row instead of reusing one.
		View row = list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void theChatShowsTheNewestPageOldestFirstAndTheHeaderFetchesTheOlderOne() throws Exception {
		login("alice", "alice123");
		ChatActivity chat = chat(3);
		assertEquals("我", text(chat, 0, R.id.chat_item_name));
		assertEquals("你的照片帖子我看了，拍得不错。", text(chat, 0, R.id.chat_item_content));
		assertEquals("bob", text(chat, 9, R.id.chat_item_name));
		assertEquals("七点在车站见。", text(chat, 9, R.id.chat_item_content));
		assertEquals(View.VISIBLE, chat.mHeaderView.getVisibility());

		// Clicking the header prepends the two older messages; with none left, the header is
		// hidden.
		chat.mHeaderView.performClick();
		waitFor(() -> rows(chat) == 12);
		assertEquals("在吗？", text(chat, 0, R.id.chat_item_content));
		assertEquals("七点在车站见。", text(chat, 11, R.id.chat_item_content));
		assertEquals(View.GONE, chat.mHeaderView.getVisibility());

		// The top bar's right button reloads the newest page, dropping the older rows and showing
		// the header again.
		chat.findViewById(R.id.chat_topbar_rightbtn).performClick();
		waitFor(() -> rows(chat) == 10);
		assertEquals("你的照片帖子我看了，拍得不错。", text(chat, 0, R.id.chat_item_content));
		assertEquals(View.VISIBLE, chat.mHeaderView.getVisibility());
	}

	@Test
	public void aSentMessageIsInTheConversationWhenRefreshed() throws Exception {
		login("alice", "alice123");
		ChatActivity chat = chat(3);
		EditText input = (EditText) chat.findViewById(R.id.chat_reply_content_input);
		View send = chat.findViewById(R.id.chat_reply_send);
		// An empty input is refused with a toast.
		send.performClick();
		assertTrue(ShadowToast.showedToast("不能发送空消息"));

		input.setText("周六见");
		send.performClick();
		waitFor(() -> ShadowToast.showedToast("发送成功"));
		// A successful send clears the input box.
		assertEquals("", input.getText().toString());
		chat.findViewById(R.id.chat_topbar_rightbtn).performClick();
		// After a refresh, the sent text is the newest row, index 9, shown under "我".
		waitFor(() -> rows(chat) == 10 && "周六见".equals(text(chat, 9, R.id.chat_item_content)));
		assertEquals("我", text(chat, 9, R.id.chat_item_name));

		// a send worker that only fetched (pmid 0, no message yet) goes on to send the typed text
		ShadowToast.reset();
		chat.message = "路上小心";
		// The activity's message is set and the worker's formhash cleared before the same worker
		// runs again.
		chat.mSendWorker.formhash = null;
		chat.mSendWorker.execute();
		waitFor(() -> ShadowToast.showedToast("发送成功"));
		// The worker's message is null once the send has finished.
		assertNull(chat.mSendWorker.message);
		chat.findViewById(R.id.chat_topbar_rightbtn).performClick();
		waitFor(() -> rows(chat) == 10 && "路上小心".equals(text(chat, 9, R.id.chat_item_content)));
	}

	@Test
	public void tappingAPostsAuthorOffersAMessageToThatUser() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostContentActivity.class).putExtra("tid", 2);
		PostContentActivity post = Robolectric.buildActivity(PostContentActivity.class, intent).setup().get();
		WebView web = (WebView) post.findViewById(R.id.bbs_posts_content_webview);
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("id=\"un_3\">bob :</dt>"));
		Object moage = shadowOf(web).getJavascriptInterface("moage");
		// The bridge method is reached by reflection, as a page script would call it, and
		// setAccessible covers a bridge class that is not public.
		Method onHeaderClick = moage.getClass().getMethod("onHeaderClick", String.class, String.class);
		onHeaderClick.setAccessible(true);
		// From target 17 on, the page's scripts reach only the annotated methods of the bridge.
		assertTrue(post.getApplicationInfo().targetSdkVersion >= 17);
		assertTrue(onHeaderClick.isAnnotationPresent(JavascriptInterface.class));

		// While logged out, the tap asks for login and starts LoginActivity instead of opening a
		// dialog.
		onHeaderClick.invoke(moage, "3", "bob :");
		assertTrue(ShadowToast.showedToast("您好：请先登录再进行此操作"));
		assertEquals(LoginActivity.class.getName(), shadowOf(post).getNextStartedActivity().getComponent().getClassName());

		login("alice", "alice123");
		// uid 2 is alice's own, so after login the tap is refused with a toast and no dialog
		// opens.
		onHeaderClick.invoke(moage, "2", "alice :");
		assertEquals("无法给自己发消息", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		onHeaderClick.invoke(moage, "3", "bob :");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要给  bob 发短消息吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets any work the positive button posted run before the next
		// started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(post).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
		// The chat is started with the uid from the tap as touid.
		assertEquals(3, next.getIntExtra("touid", 0));
	}
}
