/*
 * Tests ZModelTask paging: calculatePage turns a total into a page count, and the has and go
 * methods decide which page moves are allowed. A live forum fetch then checks that goLastPage
 * requests one page past the end and that formatPageNo brings page back to the real last page. The
 * last test checks how run() handles an interrupt already set on the thread.
 */
package com.garvatro.bbs.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garvatro.bbs.ForumTestCase;

import org.junit.Test;

public class ZModelTaskTest extends ForumTestCase {

	private static void assertPaging(ZModelTask task, boolean first, boolean prev, boolean next, boolean last) {
		assertEquals(first, task.hasFirstPage());
		assertEquals(prev, task.hasPrevPage());
		assertEquals(next, task.hasNextPage());
		assertEquals(last, task.hasLastPage());
	}

	@Test
	public void pagesFromTotalAndTheButtonsTheyAllow() {
		ZModelTask task = new ZModelTask();
		// Totals round up: 25 rows give 3 pages and 20 give 2.
		task.calculatePage(25);
		assertEquals(3, task.pages);
		task.calculatePage(20);
		assertEquals(2, task.pages);
		task.page = 2;
		// A total of 0 still leaves one page and pulls page back to 1, while total keeps its
		// earlier value of 20.
		task.calculatePage(0);
		assertEquals(1, task.page);
		assertEquals(1, task.pages);
		assertEquals(20, task.total);

		task.calculatePage(30);
		task.page = 1;
		assertPaging(task, false, false, true, true);
		task.page = 2;
		assertPaging(task, true, true, true, true);
		task.page = 3;
		assertPaging(task, true, true, false, false);
		assertFalse(task.goNextPage());
		assertFalse(task.goLastPage());
		// Page 4 is past the 3 pages, so only the first-page move is allowed, and formatPageNo
		// clamps page back to 3.
		task.page = 4;
		assertPaging(task, true, false, false, false);
		assertEquals("3/3", task.formatPageNo());
		assertEquals(3, task.page);
		task.page = 1;
		assertFalse(task.goPrevPage());
		assertFalse(task.goFirstPage());
		assertEquals(1, task.page);
	}

	@Test
	public void lastPageAsksOnePastTheEndAndFormatPageNoClampsBack() throws Exception {
		ZTHotForumDisplay task = new ZTHotForumDisplay();
		task.fid = 1;
		runTask(task);
		assertEquals("1/2", task.formatPageNo());
		final boolean[] done = { false };
		task.setOnEventListener(msg -> done[0] = true);
		// goLastPage sets page to pages + 1, which is 3 here. The fetch still returns the final
		// page's 2 rows, and formatPageNo then clamps page to 2.
		assertTrue(task.goLastPage());
		assertEquals(3, task.page);
		waitFor(() -> done[0]);
		assertTrue(task.responseSuccess());
		assertEquals(2, task.mItems.size());
		assertEquals("2/2", task.formatPageNo());
		assertEquals(2, task.page);
	}

	@Test
	public void anInterruptEndsTheTriesAndStaysSet() {
		ZTHotForumDisplay task = new ZTHotForumDisplay();
		task.fid = 1;
		// An interrupt set before run stops the task with InterruptCode and remains set
		// afterwards. Thread.interrupted also clears the flag so that later tests are not
		// affected.
		Thread.currentThread().interrupt();
		task.run();
		assertTrue(Thread.interrupted());
		assertEquals(ZHttpTask.InterruptCode, task.mOpCode);
	}
}
