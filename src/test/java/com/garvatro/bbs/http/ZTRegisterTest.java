/*
 * Checks that ZTRegister's first step scrapes the register page for its four random field names,
 * the formhash and the captcha. It also checks how the task handles a closed-registration page and
 * a form with an empty formhash and no captcha image.
 */
package com.garvatro.bbs.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvatro.bbs.ForumTestCase;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class ZTRegisterTest extends ForumTestCase {

	@Test
	public void firstStepScrapesTheRegisterForm() throws Exception {
		ZTRegister register = new ZTRegister();
		runTask(register);
		assertTrue(register.responseSuccess());
		assertEquals(2, register.mStep);
		assertEquals("POST", register.mMethod);
		for (String name : new String[] { register.usernameFieldName, register.passwordFieldName, register.repeatPasswordFieldName, register.emailFieldName }) {
			assertEquals(6, name.length());
		}
		assertEquals(4, new HashSet<String>(Arrays.asList(register.usernameFieldName, register.passwordFieldName, register.repeatPasswordFieldName, register.emailFieldName)).size());
		// The captcha issued with the page is the first log line, and its second word is the
		// sechash.
		String sechash = server.log().get(0).split(" ")[1];
		assertEquals(8, sechash.length());
		assertEquals(sechash, register.sechash);
		assertEquals(server.getHost() + "/misc.php?mod=seccode&sechash=" + sechash + "&random=", register.seccodeImageUrl);
		// A login run afterwards sees the same formhash, so both tasks used one session.
		ZTLogin session = new ZTLogin();
		runTask(session);
		assertEquals(session.formhash, register.formhash);

		// a page without the form stays at step 1
		register.beginRegister();
		register.parse("<html><body>抱歉，管理员关闭了新用户注册</body></html>");
		assertEquals(1, register.mStep);
		assertFalse(register.responseSuccess());
		// an empty formhash fails step 2; no captcha img leaves no image address
		register.parse("<input type=\"hidden\" name=\"formhash\" value=\"\" />"
				+ ZTRegister.sUsernameMarker + "aaaaaa\" />" + ZTRegister.sPasswordMarker + "bbbbbb\" />" + ZTRegister.sPasswordMarker + "cccccc\" />"
				+ ZTRegister.sEmailMarker + "dddddd\" />" + ZTRegister.sSechashMarker + "12345678\" />");
		assertEquals(2, register.mStep);
		assertEquals("cccccc", register.repeatPasswordFieldName);
		assertEquals("12345678", register.sechash);
		assertNull(register.seccodeImageUrl);
		assertFalse(register.responseSuccess());
	}
}
