/*
 * Tests the reply and new-thread tasks against the test server. While logged out they fail with
 * the server's login message. After login, setSecureModule makes the next run a formhash request,
 * and setFormhash with the value read back switches the task to a POST that succeeds. An empty
 * formhash keeps a fresh task in secure mode, while a real one goes straight to POST. Canned
 * answers through parse then check that pid 20 with a success message counts as success and pid 0
 * with a failure message does not.
 */
package com.garvatro.bbs.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garvatro.bbs.ForumTestCase;

import org.junit.Test;

public class SecurePostTest extends ForumTestCase {

	/**
	 * The tail of a canned JSON answer; the tests append the pid, 20 or 0.
	 */
	private static final String POSTED = ",\"formhash\":\"f\",\"tid\":2,\"pid\":";

	@Test
	public void replyAsksSecureThenPosts() throws Exception {
		ZTSendReply reply = new ZTSendReply();
		reply.tid = 2;
		reply.message = "顶一下";
		runTask(reply);
		assertFalse(reply.responseSuccess());
		assertEquals("请先登录后才能继续浏览", reply.messagestr);

		ZTLogin user = login("bob", "bob123");
		reply.setSecureModule();
		runTask(reply);
		assertTrue(reply.responseSuccess());
		assertTrue(reply.isSecureModule());
		// Feeds back the formhash that the secure run read, which switches the task to POST.
		reply.setFormhash(reply.formhash);
		assertEquals("POST", reply.mMethod);
		runTask(reply);
		assertTrue(reply.responseSuccess());

		ZTSendReply direct = new ZTSendReply();
		// An empty formhash counts as none, so the task stays in secure mode.
		direct.setFormhash("");
		assertTrue(direct.isSecureModule());
		direct.setFormhash(user.formhash);
		assertFalse(direct.isSecureModule());
		assertEquals("POST", direct.mMethod);
		direct.tid = 99;
		direct.message = "回复";
		runTask(direct);
		assertFalse(direct.responseSuccess());
		// A missing thread gives the server's own error message, even with a valid formhash.
		assertEquals("抱歉，指定的主题不存在或已被删除或正在被审核", direct.messagestr);

		direct.parse(ZTLoginTest.answer(3, "bob", POSTED + 20, "回复发布成功"));
		assertTrue(direct.responseSuccess());
		direct.parse(ZTLoginTest.answer(3, "bob", POSTED + 0, "回复发布失败"));
		assertFalse(direct.responseSuccess());
	}

	@Test
	public void newThreadAsksSecureThenPosts() throws Exception {
		ZTNewThread post = new ZTNewThread();
		post.fid = 3;
		post.subject = "公告";
		post.message = "内容";
		runTask(post);
		assertFalse(post.responseSuccess());
		assertEquals("请先登录后才能继续浏览", post.messagestr);

		ZTLogin user = login("admin", "admin123");
		post.setSecureModule();
		runTask(post);
		assertTrue(post.responseSuccess());
		assertTrue(post.isSecureModule());
		post.setFormhash(post.formhash);
		assertEquals("POST", post.mMethod);
		runTask(post);
		assertTrue(post.responseSuccess());

		ZTNewThread direct = new ZTNewThread();
		direct.setFormhash("");
		assertTrue(direct.isSecureModule());
		direct.setFormhash(user.formhash);
		assertFalse(direct.isSecureModule());
		assertEquals("POST", direct.mMethod);
		direct.fid = 99;
		direct.subject = "标题";
		direct.message = "内容";
		runTask(direct);
		assertFalse(direct.responseSuccess());
		assertEquals("抱歉，指定的版块不存在", direct.messagestr);

		direct.parse(ZTLoginTest.answer(1, "admin", POSTED + 20, "主题发布成功"));
		assertTrue(direct.responseSuccess());
		direct.parse(ZTLoginTest.answer(1, "admin", POSTED + 0, "主题发布失败"));
		assertFalse(direct.responseSuccess());
	}
}
