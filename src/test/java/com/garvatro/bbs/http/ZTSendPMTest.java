package com.garvatro.bbs.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvatro.bbs.ForumTestCase;

import org.junit.Test;

public class ZTSendPMTest extends ForumTestCase {

	/** The newest message between the logged-in user and touid, as the chat's first page shows it. */
	private static ZTMyPM.ZTMyPMData newest(int touid) throws Exception {
		ZTMyPM view = new ZTMyPM();
		view.touid = touid;
		runTask(view);
		// Each page is oldest first, so the last row of page 1 is the newest message.
		return (ZTMyPM.ZTMyPMData) view.mItems.get(view.mItems.size() - 1);
	}

	@Test
	public void aSendFetchesTheFormhashThenPostsTheMessage() throws Exception {
		// the fetch counts as done once a formhash came, even with the forum's refusal
		ZTSendPM guest = new ZTSendPM();
		guest.touid = 3;
		runTask(guest);
		assertFalse(guest.formhash.isEmpty());
		assertNull(guest.messagestr);
		assertTrue(guest.responseSuccess());

		ZTLogin alice = login("alice", "alice123");
		ZTSendPM send = new ZTSendPM();
		send.touid = 3;
		// No message is set, so this run only fetches the formhash. pmid stays 0 and nothing new
		// reaches the chat with uid 3.
		runTask(send);
		assertTrue(send.responseSuccess());
		assertEquals(alice.formhash, send.formhash);
		assertEquals(0, send.pmid);
		assertEquals(14, newest(3).pmid);

		send.setMessage("下周见");
		// With a message set, the run posts it and reads back the pmid the forum gave it.
		runTask(send);
		assertTrue(send.responseSuccess());
		assertTrue(send.pmid > 0);
		ZTMyPM.ZTMyPMData sent = newest(3);
		assertEquals(send.pmid, sent.pmid);
		assertEquals("下周见", sent.message);
		assertEquals(2, sent.msgfromid);

		// a refused send (no such user) answers no pmid, so it stays 0, and nothing is stored
		ZTSendPM refused = new ZTSendPM();
		refused.touid = 99;
		// With alice's formhash the post passes the formhash check, so the refusal comes from the
		// missing recipient.
		refused.formhash = alice.formhash;
		refused.setMessage("有人吗");
		runTask(refused);
		assertEquals(0, refused.pmid);
		ZTMyPM conversations = new ZTMyPM();
		runTask(conversations);
		// There are still two conversations, so the refused send stored nothing.
		assertEquals(2, conversations.mItems.size());
	}
}
