/*
 * Runs ZTMyPM as a guest, as the list of alice's conversations and as the view of one chat, paging
 * through twelve messages and then asking for a user with none. It then checks which senders
 * BaseApplication.isComeMsg counts as incoming.
 */
package com.garvatro.bbs.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvatro.bbs.BaseApplication;
import com.garvatro.bbs.ForumTestCase;

import org.junit.Test;

public class ZTMyPMTest extends ForumTestCase {

	/**
	 * The cast is needed because the element type of mItems is not ZTMyPMData.
	 */
	private static ZTMyPM.ZTMyPMData row(ZTMyPM task, int i) {
		return (ZTMyPM.ZTMyPMData) task.mItems.get(i);
	}

	@Test
	public void theConversationListAndTheViewOfOneConversation() throws Exception {
		ZTMyPM guest = new ZTMyPM();
		runTask(guest);
		assertFalse(guest.responseSuccess());
		assertEquals("请先登录后才能继续浏览", guest.messagestr);
		assertNull(guest.mItems);

		login("alice", "alice123");
		ZTMyPM list = new ZTMyPM();
		runTask(list);
		assertTrue(list.responseSuccess());
		assertEquals(2, list.mItems.size());
		assertEquals(3, row(list, 0).touid);
		assertEquals("bob", row(list, 0).tousername);
		assertEquals(12, row(list, 0).pmnum);
		assertEquals("七点在车站见。", row(list, 0).message);
		assertEquals(3, row(list, 0).msgfromid);
		assertEquals(1, row(list, 1).touid);
		assertEquals(2, row(list, 1).msgfromid);
		assertEquals(row(list, 1).pmid, list.pmid);
		assertFalse(list.hasNextPage());

		ZTMyPM view = new ZTMyPM();
		// Setting touid turns the next run into the view of that chat. With twelve messages, page
		// 1 holds ten and page 2 the remaining two, and pmid follows each page's last row (14,
		// then 4).
		view.touid = 3;
		runTask(view);
		assertEquals(10, view.mItems.size());
		assertEquals(5, row(view, 0).pmid);
		assertEquals("alice", row(view, 0).author);
		assertEquals(3, row(view, 0).msgtoid);
		assertEquals("七点在车站见。", row(view, 9).message);
		assertEquals(14, view.pmid);
		assertTrue(view.hasNextPage());
		view.page = 2;
		runTask(view);
		assertEquals(2, view.mItems.size());
		assertEquals("在吗？", row(view, 0).message);
		assertEquals(4, view.pmid);
		assertFalse(view.hasNextPage());

		// no messages with that user: an empty list keeps the last pmid and the page state resets
		view.touid = 99;
		runTask(view);
		assertEquals(0, view.mItems.size());
		assertEquals(4, view.pmid);
		assertEquals(1, view.page);
	}

	@Test
	public void onlyAMessageFromAnotherUserIsIncoming() throws Exception {
		// With no one logged in, even id 3 is not incoming; after alice logs in, bob's id counts,
		// but her own id 2 and id 0 do not.
		assertFalse(BaseApplication.isComeMsg(3));
		login("alice", "alice123");
		ZTMyPM list = new ZTMyPM();
		runTask(list);
		assertTrue(BaseApplication.isComeMsg(row(list, 0).msgfromid));
		assertFalse(BaseApplication.isComeMsg(row(list, 1).msgfromid));
		assertFalse(BaseApplication.isComeMsg(0));
	}
}
