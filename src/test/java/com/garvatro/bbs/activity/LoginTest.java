/*
 * Tests the login screen end to end: field validation, the captcha round trip, failure messages,
 * logout and the remembered-password option. Submitting a name and password makes LoginActivity
 * start UInfoVerifyActivity. The captcha helper waits for that screen and its image, and answer
 * types a code and passes the verify result back to the login screen by hand, since the two
 * activities are built separately. A successful login finishes LoginActivity and sets
 * BaseApplication.userInfo, and the greeting appears once home is resumed.
 */
package com.garvatro.bbs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvatro.bbs.BaseApplication;
import com.garvatro.bbs.ForumTestCase;
import com.garvatro.bbs.R;
import com.garvatro.bbs.http.ZHttpTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends ForumTestCase {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Builds the captcha screen the activity started and waits for its image. */
	static UInfoVerifyActivity captcha(Activity from) {
		// The started intent is first peeked and then taken with get, which consumes it so a later
		// check sees the next one.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(UInfoVerifyActivity.class.getName(), intent.getComponent().getClassName());
		UInfoVerifyActivity verify = Robolectric.buildActivity(UInfoVerifyActivity.class, intent).setup().get();
		ImageView image = (ImageView) verify.findViewById(R.id.verify_image);
		// Waiting for a drawable means the captcha image request has completed before any code is
		// typed.
		waitFor(() -> image.getDrawable() != null);
		return verify;
	}

	/** Types the code on the captcha screen and hands its result back to the screen that asked. */
	static void answer(Activity from, UInfoVerifyActivity verify, String code) {
		type(verify, R.id.verify_code, code);
		verify.findViewById(R.id.verify_ok).performClick();
		assertTrue(verify.isFinishing());
		// receiveResult hands the login screen the result code and data that the verify screen
		// set, which reaches its onActivityResult.
		shadowOf(from).receiveResult(verify.getIntent(), shadowOf(verify).getResultCode(), shadowOf(verify).getResultIntent());
	}

	private static UInfoVerifyActivity submit(LoginActivity login, String name, String password) {
		type(login, R.id.account_edit_uname, name);
		type(login, R.id.account_edit_upass, password);
		login.findViewById(R.id.account_btn_login).performClick();
		return captcha(login);
	}

	private static LoginActivity loginScreen() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private static void logIn(LoginActivity login, String name, String password) {
		// The code comes from server.lastCaptchaCode(), the code the server issued most recently.
		answer(login, submit(login, name, password), server.lastCaptchaCode());
		waitFor(login::isFinishing);
	}

	@Test
	public void loginWithTheCaptchaGreetsTheUserOnTheHomeScreen() {
		// The controller is kept so home can be paused, stopped and later restarted; the greeting
		// is checked only after that restart.
		ActivityController<MainActivity> homeCtl = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity home = homeCtl.get();
		ListView list = (ListView) home.findViewById(R.id.list);
		waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount());
		// While logged out, the name label is empty.
		assertEquals("", text(home, R.id.name));
		home.findViewById(R.id.nav_account).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		homeCtl.pause().stop();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();

		login.findViewById(R.id.account_btn_login).performClick();
		// With both fields empty, only the user-name error is checked first; the password error is
		// checked once a name has been typed, which pins this order of validation.
		assertEquals("请输入用户名", ((EditText) login.findViewById(R.id.account_edit_uname)).getError());
		type(login, R.id.account_edit_uname, "alice");
		login.findViewById(R.id.account_btn_login).performClick();
		assertEquals("密码不能为空", ((EditText) login.findViewById(R.id.account_edit_upass)).getError());

		UInfoVerifyActivity verify = submit(login, "alice", "alice123");
		// The last server log entry is split on spaces. Its second and third fields must match the
		// sechash on the verify intent and supply the code to answer with.
		String[] captcha = server.log().get(server.log().size() - 1).split(" ");
		assertEquals(captcha[1], verify.getIntent().getStringExtra("sechash"));
		assertEquals(server.getHost() + "/misc.php?mod=seccode&sechash=" + captcha[1],
				verify.getIntent().getStringExtra("seccode"));
		answer(login, verify, captcha[2]);
		waitFor(login::isFinishing);
		assertTrue(ShadowToast.showedToast("alice 登录成功"));
		assertEquals(2, BaseApplication.userInfo.member_uid);

		// Resuming home after the login must update its greeting from the new user.
		homeCtl.restart().start().resume();
		assertEquals("欢迎您：alice", text(home, R.id.name));
	}

	@Test
	public void wrongPasswordOrCodeShowsTheServersMessage() {
		LoginActivity login = loginScreen();
		// A wrong password with the right code, and then the right password with a wrong code,
		// each show the server's message; the screen stays open and no user is set.
		answer(login, submit(login, "alice", "wrong"), server.lastCaptchaCode());
		waitFor(() -> ShadowToast.showedToast("登录失败，用户名或密码错误"));
		answer(login, submit(login, "alice", "alice123"), "0000");
		waitFor(() -> ShadowToast.showedToast("验证码填写错误"));
		assertFalse(login.isFinishing());
		assertNull(BaseApplication.userInfo);
	}

	@Test
	public void logoutClearsTheUserAndShowsTheLoginPanel() throws Exception {
		login("bob", "bob123");
		LoginActivity login = loginScreen();
		assertEquals("bob 已登录", text(login, R.id.account_account_name));
		assertEquals(View.VISIBLE, login.findViewById(R.id.account_panel_logout).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.account_panel_login1).getVisibility());

		login.findViewById(R.id.account_btn_logout).performClick();
		assertNull(BaseApplication.userInfo);
		// Logout empties the shared cookie string as well as clearing the user.
		assertEquals("", ZHttpTask.getCookieString());
		assertEquals(View.GONE, login.findViewById(R.id.account_panel_logout).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.account_panel_login1).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.account_panel_login2).getVisibility());
	}

	@Test
	public void rememberedPasswordFillsTheNextLoginScreen() {
		// Logging in without touching the checkbox fills the password on the next screen, so
		// remembering is on by default.
		logIn(loginScreen(), "alice", "alice123");
		LoginActivity next = loginScreen();
		assertEquals("alice", text(next, R.id.account_edit_uname));
		assertEquals("alice123", text(next, R.id.account_edit_upass));

		((CheckBox) next.findViewById(R.id.account_remember_pass)).setChecked(false);
		// Unchecking the box on a screen that never logs in is enough to stop the next screen
		// filling the password. The user name is still filled and the box stays unchecked.
		LoginActivity last = loginScreen();
		assertEquals("alice", text(last, R.id.account_edit_uname));
		assertEquals("", text(last, R.id.account_edit_upass));
		assertFalse(((CheckBox) last.findViewById(R.id.account_remember_pass)).isChecked());
	}
}
