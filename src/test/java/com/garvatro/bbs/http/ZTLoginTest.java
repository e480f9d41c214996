/*
 * Drives ZTLogin through its steps against the test server, first with a real captcha fetch and a
 * wrong code, then by feeding hand-made answers to parse to show what each step needs. It also
 * checks ZTVerifyImage's answers and that saved cookies keep their '=' padding.
 */
package com.garvatro.bbs.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import com.garvatro.bbs.ForumTestCase;

import java.util.Arrays;

import org.junit.Test;

public class ZTLoginTest extends ForumTestCase {

	/** A forum answer: the nine session fields plus more in Variables, and a Message when message is set. */
	static String answer(int uid, String name, String more, String message) {
		// formhash is not among the fixed fields, so a caller passes it in more. That text lands
		// right after readaccess and must begin with a comma. A null message leaves out the
		// Message object.
		return "{\"Version\":\"1\","
				+ (message == null ? "" : "\"Message\":{\"messageval\":\"m\",\"messagestr\":\"" + message + "\"},")
				+ "\"Variables\":{\"cookiepre\":\"gbbs_\",\"auth\":\"\",\"saltkey\":\"s\",\"member_uid\":" + uid
				+ ",\"member_username\":\"" + name + "\",\"groupid\":\"10\",\"ismoderator\":\"0\",\"readaccess\":\"10\""
				+ more + "}}";
	}

	@Test
	public void loginStepsNeedAFormhashThenAUidAndName() throws Exception {
		ZTLogin login = new ZTLogin();
		login.setLoginInfo("alice", "alice123");
		runTask(login);
		assertTrue(login.responseSuccess());
		assertEquals(2, login.mStep);
		assertEquals("POST", login.mMethod);
		assertFalse(TextUtils.isEmpty(login.formhash));

		ZTVerifyImage verify = new ZTVerifyImage();
		runTask(verify);
		login.sechash = verify.sechash;
		// A fixed code rather than the one the server issued, so this run is refused: the step
		// still advances to 3, but uid stays 0 and messagestr holds the captcha refusal.
		login.seccodeverify = "0000";
		runTask(login);
		assertEquals(3, login.mStep);
		assertFalse(login.responseSuccess());
		assertEquals(0, login.member_uid);
		assertEquals("验证码填写错误", login.messagestr);

		// setLoginInfo starts over at step 1 with GET and clears sechash, formhash and messagestr.
		login.setLoginInfo("alice", "alice123");
		assertEquals(1, login.mStep);
		assertEquals("GET", login.mMethod);
		assertNull(login.sechash);
		assertNull(login.formhash);
		assertNull(login.messagestr);

		// step 1 without a formhash moves on but fails; step 3 needs the name as well as the uid
		login.parse(answer(0, "", ",\"formhash\":\"\"", null));
		assertEquals(2, login.mStep);
		assertFalse(login.responseSuccess());
		// A uid of 2 with an empty name still fails at step 3; only the next answer, which has
		// both, succeeds.
		login.parse(answer(2, "", ",\"formhash\":\"f\"", null));
		assertEquals(3, login.mStep);
		assertFalse(login.responseSuccess());
		login.parse(answer(2, "alice", ",\"formhash\":\"f\"", null));
		assertTrue(login.responseSuccess());
	}

	@Test
	public void verifyImageAnswers() throws Exception {
		ZTVerifyImage verify = new ZTVerifyImage();
		runTask(verify);
		assertTrue(verify.responseSuccess());
		assertEquals(server.getHost() + "/misc.php?mod=seccode&sechash=" + verify.sechash, verify.seccode);
		assertEquals(verify.sechash, server.log().get(0).split(" ")[1]);

		// no captcha in Variables, or no known Version, fails; no Variables with a Version succeeds
		verify.resetValue();
		verify.parse(answer(0, "", ",\"formhash\":\"f\"", null));
		assertFalse(verify.responseSuccess());
		verify.resetValue();
		verify.parse("{\"Variables\":{}}");
		assertFalse(verify.responseSuccess());
		verify.parse("{\"Version\":\"1\"}");
		assertTrue(verify.responseSuccess());

		server.down = true;
		runTask(verify);
		assertFalse(verify.responseSuccess());
	}

	@Test
	public void cookieValuesKeepTheirEqualsSigns() {
		// Everything after the first '=' is the value, so both padding signs survive and the path
		// attribute is dropped.
		ZHttpTask.saveCookies(Arrays.asList("gbbs_auth=YWJjZA==; path=/"));
		assertEquals("gbbs_auth=YWJjZA==;", ZHttpTask.getCookieString());
	}
}
