/*
 * Tests the registration screen: the local field checks, the captcha step that LoginTest's helpers
 * drive, and the login that follows a successful registration. fill() types all four fields and
 * presses register. register() also answers the captcha with the code the test server last issued.
 * The first test enters from the login screen and checks that a RESULT_OK from registration
 * finishes that screen too. The second checks that a taken name only shows the server's message.
 */
package com.garvatro.bbs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.garvatro.bbs.BaseApplication;
import com.garvatro.bbs.ForumTestCase;
import com.garvatro.bbs.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends ForumTestCase {

	private static EditText field(Activity a, int id) {
		return (EditText) a.findViewById(id);
	}

	/**
	 * Every call presses the button, so each validation case below is a separate submission.
	 */
	private static void fill(RegisterActivity register, String name, String password, String repeat, String email) {
		field(register, R.id.uname).setText(name);
		field(register, R.id.upass).setText(password);
		field(register, R.id.rupass).setText(repeat);
		field(register, R.id.email).setText(email);
		register.findViewById(R.id.btn_register).performClick();
	}

	/** Sends the form and answers the captcha with the server's code. */
	private static void register(RegisterActivity register, String name) {
		fill(register, name, "secret1", "secret1", name + "@example.com");
		LoginTest.answer(register, LoginTest.captcha(register), server.lastCaptchaCode());
	}

	@Test
	public void registrationThroughTheCaptchaLogsTheNewUserIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_register).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();

		// All three bad forms fail before any request is sent. An empty name sets an error on the
		// name field, mismatched passwords show a toast, and an empty email sets an error on the
		// email field. The empty server log afterwards confirms that nothing was sent.
		fill(register, "", "", "", "");
		assertEquals("用户名不能为空", field(register, R.id.uname).getError());
		fill(register, "carol", "secret1", "secret2", "carol@example.com");
		assertEquals("密码与确认密码不同，请重新填写", ShadowToast.getTextOfLatestToast());
		fill(register, "carol", "secret1", "secret1", "");
		assertEquals("电子邮箱不能为空", field(register, R.id.email).getError());
		assertTrue(server.log().isEmpty());

		fill(register, "carol", "secret1", "secret1", "carol@example.com");
		UInfoVerifyActivity verify = LoginTest.captcha(register);
		// The first logged request is split on spaces. Field 1 must appear as the sechash in the
		// captcha image URL, and field 2 is the code used as the answer.
		String[] captcha = server.log().get(0).split(" ");
		assertTrue(verify.getIntent().getStringExtra("reg_seccode").startsWith(
				server.getHost() + "/misc.php?mod=seccode&sechash=" + captcha[1] + "&random="));
		LoginTest.answer(register, verify, captcha[2]);
		waitFor(register::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		// Registration also logs in: the global user info holds the new name and the uid the
		// server gave it, 4.
		assertEquals(4, BaseApplication.userInfo.member_uid);
		assertEquals("carol", BaseApplication.userInfo.member_username);

		// Passing RESULT_OK back to the login screen makes it finish as well.
		shadowOf(login).receiveResult(intent, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
	}

	@Test
	public void takenNameShowsTheServersMessage() {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// The name is already taken on the test server, so the screen stays open and no user is
		// stored.
		register(register, "Alice");
		waitFor(() -> ShadowToast.showedToast("该用户名已被注册"));
		assertFalse(register.isFinishing());
		assertNull(BaseApplication.userInfo);
	}
}
