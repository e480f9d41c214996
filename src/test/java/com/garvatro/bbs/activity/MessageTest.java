/*
 * Covers the messages screen: the login gate, the conversation and friend lists, and reloading
 * after an outage or a new message. The messages helper opens MessageActivity through the home
 * screen's navigation intent and applies the server-down flag only after home has loaded. It then
 * waits for either conversation rows or the retry button. Rows are read through the adapter, and
 * chatUid consumes the next started intent, checks that it targets ChatActivity and returns its
 * touid.
 */
package com.garvatro.bbs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvatro.bbs.ForumTestCase;
import com.garvatro.bbs.R;
import com.garvatro.bbs.http.ZTSendPM;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MessageTest extends ForumTestCase {

	private MainActivity home() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.list);
		waitFor(() -> list.getCount() > list.getHeaderViewsCount());
		return home;
	}

	/** Opens the messages from the home screen; the server is down from then on when asked. */
	private MessageActivity messages(boolean serverDown) {
		MainActivity home = home();
		home.findViewById(R.id.nav_message).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), intent.getComponent().getClassName());
		// Setting the flag only here, after home has loaded, makes just the messages load fail.
		server.down = serverDown;
		MessageActivity messages = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
		View retry = messages.findViewById(R.id.btn_error_retry);
		// Either loaded rows or a visible retry button ends the wait, which covers both the up and
		// down cases.
		waitFor(() -> messages.mlvMessage.getCount() > 0 || retry.getVisibility() == View.VISIBLE);
		return messages;
	}

	private static String text(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int chatUid(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
		// Returns 0 when the touid extra is absent, a value none of the assertions here expect.
		return intent.getIntExtra("touid", 0);
	}

	@Test
	public void loggedOutTheMessagesButtonOpensTheLoginScreen() {
		MainActivity home = home();
		home.findViewById(R.id.nav_message).performClick();
		// While logged out, the button shows a please-log-in toast and starts LoginActivity
		// instead of the messages.
		assertTrue(ShadowToast.showedToast("您好：请先登录再进行此操作"));
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void conversationsAndFriendsOpenTheChatWithTheOtherParty() throws Exception {
		login("alice", "alice123");
		MessageActivity messages = messages(false);
		ListView list = messages.mlvMessage;
		assertEquals(2, list.getCount());
		assertEquals("bob", text(list, 0, R.id.msg_list_item_name));
		assertEquals("七点在车站见。", text(list, 0, R.id.msg_list_item_lastcontent));
		assertEquals("admin", text(list, 1, R.id.msg_list_item_name));
		assertEquals("谢谢管理员！", text(list, 1, R.id.msg_list_item_lastcontent));
		shadowOf(list).performItemClick(0);
		// The intent carries the other party's uid, not the logged-in user's: 3 for the first row
		// and 1 for the second.
		assertEquals(3, chatUid(messages));
		shadowOf(list).performItemClick(1);
		assertEquals(1, chatUid(messages));

		messages.findViewById(R.id.top_title_bar2_second).performClick();
		ListView friends = (ListView) messages.findViewById(R.id.list_friend);
		assertEquals(View.VISIBLE, friends.getVisibility());
		// The friend rows appear only some time after the tab switch, so the test waits for both
		// of them.
		waitFor(() -> friends.getCount() == 2);
		assertEquals("admin", text(friends, 0, R.id.friend_list_item_name));
		assertEquals("bob", text(friends, 1, R.id.friend_list_item_name));
		shadowOf(friends).performItemClick(1);
		assertEquals(3, chatUid(messages));
	}

	@Test
	public void retryAndRefreshReloadTheConversations() throws Exception {
		login("alice", "alice123");
		MessageActivity messages = messages(true);
		ListView list = messages.mlvMessage;
		View retry = messages.findViewById(R.id.btn_error_retry);
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertEquals(0, list.getCount());

		server.down = false;
		retry.performClick();
		assertEquals(View.GONE, retry.getVisibility());
		waitFor(() -> list.getCount() == 2);
		assertEquals("bob", text(list, 0, R.id.msg_list_item_name));

		// The same ZTSendPM is run twice, first with only touid set and then with a message; only
		// after the second run is a new last message expected.
		ZTSendPM send = new ZTSendPM();
		send.touid = 1;
		runTask(send);
		send.setMessage("管理员好");
		runTask(send);
		messages.findViewById(R.id.top_title_bar2_rightbtn).performClick();
		// After the refresh, the admin conversation moves to row 0 with the new text and the count
		// stays at 2, so the existing conversation is updated rather than a new one added.
		waitFor(() -> "管理员好".equals(text(list, 0, R.id.msg_list_item_lastcontent)));
		assertEquals("admin", text(list, 0, R.id.msg_list_item_name));
		assertEquals(2, list.getCount());
	}
}
