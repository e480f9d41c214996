/*
 * Covers app start and the home screen. The tests check the launcher's update offer and package
 * download, offer-wall points reporting for each Configs.MoneyType value, how the
 * remember-password setting fills the login screen, the crash handler, the quit dialog and an
 * unfinished nav entry. Configs.MoneyType is a static field that the launcher overwrites, so it is
 * saved before each test and restored after. home() opens MainActivity and waits for real rows.
 * open() taps a nav button and builds the screen it started. click() presses a dialog button and
 * drains the main looper.
 */
package com.garvatro.bbs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvatro.bbs.BaseApplication;
import com.garvatro.bbs.DzPreference;
import com.garvatro.bbs.ForumTestCase;
import com.garvatro.bbs.GUncaughtExceptionHandler;
import com.garvatro.bbs.R;
import com.garvatro.bbs.common.FileUtils;
import com.garvatro.bbs.config.Configs;
import com.garvatro.bbs.http.ZHttpTask;
import com.nd.dianjin.DianJinPlatform;
import com.valneno.sdkoffer.QuMiOfConnect;
import com.valneno.sdkoffer.QuMiOffersService;

import java.io.File;
import java.security.Permission;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class StartupTest extends ForumTestCase {
	/**
	 * The value of Configs.MoneyType before the test, put back by restoreMoneyType so one test's
	 * change does not carry over into the next.
	 */
	private String mMoneyType;

	@Before
	public void keepMoneyType() {
		mMoneyType = Configs.MoneyType;
	}

	@After
	public void restoreMoneyType() {
		Configs.MoneyType = mMoneyType;
	}

	private MainActivity home() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.list);
		// Header views count toward getCount, so the list must hold more items than headers before
		// real rows are there.
		waitFor(() -> list.getCount() > list.getHeaderViewsCount());
		return home;
	}

	/** Starts the launcher screen and waits for its update question. */
	private AlertDialog updateQuestion(FlashActivity[] flash) {
		// Remembering the previous dialog lets the wait tell a new update question apart from one
		// left by an earlier launch in the same test.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		flash[0] = Robolectric.buildActivity(FlashActivity.class).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新的版本，是否立即更新？", shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	/** Opens a screen from a home navigation button. */
	private static <T extends android.app.Activity> T open(MainActivity home, int button, Class<T> screen) {
		home.findViewById(button).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		// The helper fails unless the tap started exactly the expected screen.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Button handlers may post work to the main thread, so the looper is idled before the
		// caller checks the results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aNewerBuildIsOfferedAndDownloadedForTheInstaller() throws Exception {
		// With appVersion 2 the launcher asks about updating, and it copies wallKind into
		// Configs.MoneyType, as the assert after each answer shows.
		server.appVersion = 2;
		server.wallKind = "qumi";
		FlashActivity[] flash = new FlashActivity[1];
		// Declining still continues to the home screen.
		click(updateQuestion(flash), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("qumi", Configs.MoneyType);
		FlashActivity later = flash[0];
		waitFor(() -> shadowOf(later).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());

		server.wallKind = "dianjin";
		// A second launch in the same test; accepting downloads the package and starts the
		// installer intent.
		click(updateQuestion(flash), DialogInterface.BUTTON_POSITIVE);
		assertEquals("dianjin", Configs.MoneyType);
		FlashActivity now = flash[0];
		waitFor(() -> shadowOf(now).peekNextStartedActivity() != null);
		Intent install = shadowOf(now).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file", install.getData().getScheme());
		File apk = new File(install.getData().getPath());
		// The file must be in the FileUtils temporary directory. Canonical paths make the
		// comparison ignore symlinks and relative segments.
		assertEquals(new File(FileUtils.getDirTemporary()).getCanonicalFile(), apk.getParentFile().getCanonicalFile());
		// A manifest entry in the zip shows that the download is an APK archive.
		try (ZipFile zip = new ZipFile(apk)) {
			assertNotNull(zip.getEntry("AndroidManifest.xml"));
		}
		waitFor(now::isFinishing);
	}

	@Test
	public void offerWallPointsAreReportedToTheServer() throws Exception {
		login("alice", "alice123");
		Configs.MoneyType = "dianjin";
		MainActivity home = home();
		View app = home.findViewById(R.id.nav_app);
		app.performClick();
		assertTrue(DianJinPlatform.isOfferWallShown());
		// With MoneyType dianjin, the app button shows that wall. Points activated there, 12.5,
		// reach the server under the logged-in user's key 2, logged with Configs.DianJinID.
		DianJinPlatform.activateApp(12.5f);
		waitFor(() -> "12.5".equals(server.points().get(2)));
		assertTrue(server.log().contains("points 2 " + Configs.DianJinID + " 12.5"));

		// For qumi, opening the wall reports the current total first. An award of 30 must then
		// raise the server's stored value to total + 30.
		Configs.MoneyType = "qumi";
		app.performClick();
		int total = QuMiOffersService.showpoints();
		waitFor(() -> server.log().contains("points 2 " + Configs.QuMiID + " " + total));
		QuMiOfConnect.getQumiConnectInstance().awardPoints(QuMiOffersService.getOffersNotifier(), 30);
		waitFor(() -> String.valueOf(total + 30).equals(server.points().get(2)));

		// Any other MoneyType only shows an error toast.
		Configs.MoneyType = "other";
		app.performClick();
		assertEquals("软件墙推荐出现异常，请更新程序或者退出程序后再重新启动运行", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rememberPasswordDecidesWhatTheLoginScreenHolds() {
		// Stored credentials make the settings checkbox start checked and make the login screen
		// prefill the password.
		DzPreference.setUserName(RuntimeEnvironment.getApplication(), "alice");
		DzPreference.setPassword(RuntimeEnvironment.getApplication(), "alice123");
		MainActivity home = home();
		SettingActivity setting = open(home, R.id.nav_setting, SettingActivity.class);
		CheckBox remember = (CheckBox) setting.findViewById(R.id.setting_remember_pass);
		assertTrue(remember.isChecked());
		LoginActivity login = open(home, R.id.nav_account, LoginActivity.class);
		assertEquals("alice123", ((EditText) login.findViewById(R.id.account_edit_upass)).getText().toString());

		// Unchecking in settings keeps the name on the next login screen but leaves the password
		// empty and that screen's checkbox unchecked.
		remember.performClick();
		login = open(home, R.id.nav_account, LoginActivity.class);
		assertEquals("alice", ((EditText) login.findViewById(R.id.account_edit_uname)).getText().toString());
		assertEquals("", ((EditText) login.findViewById(R.id.account_edit_upass)).getText().toString());
		assertFalse(((CheckBox) login.findViewById(R.id.account_remember_pass)).isChecked());
	}

	@Test
	public void anUncaughtExceptionOpensTheReportWithoutEndingTheJvm() {
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// The application must already have installed GUncaughtExceptionHandler as the JVM
		// default.
		assertTrue(handler instanceof GUncaughtExceptionHandler);
		Throwable crash = new IllegalStateException("坏了", new NullPointerException("空"));
		SecurityManager before = System.getSecurityManager();
		// The handler tries to exit the JVM. This security manager allows every permission but
		// turns exit into a SecurityException that carries the status. The call therefore returns
		// to the test with "exit 10", and the test JVM keeps running.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			handler.uncaughtException(Thread.currentThread(), crash);
			// Reached only if the handler returned without attempting an exit.
			fail("the process was not ended");
		} catch (SecurityException e) {
			assertEquals("exit 10", e.getMessage());
		} finally {
			// Restored in finally so that later tests run without the throwing manager.
			System.setSecurityManager(before);
		}
		// Before exiting, the handler also kills the process by its own pid, which Robolectric
		// records.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		// The report screen is started from the application context with resolve(crash) as
		// EXTRA_TEXT, and the screen shows that text unchanged.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(UncaughtExceptionActivity.class.getName(), intent.getComponent().getClassName());
		String text = GUncaughtExceptionHandler.resolve(crash);
		// The resolved text begins with the exception class, its message and a dash.
		assertTrue(text.startsWith("java.lang.IllegalStateException: 坏了-"));
		assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT));
		UncaughtExceptionActivity report = Robolectric.buildActivity(UncaughtExceptionActivity.class, intent).setup().get();
		assertEquals(text, ((TextView) report.findViewById(R.id.uncaught_exception_text)).getText().toString());
	}

	@Test
	public void backAsksBeforeQuitting() throws Exception {
		login("alice", "alice123");
		MainActivity home = home();
		// Declining keeps the screen, the user and the session cookie. Confirming finishes the
		// screen, clears the user and the cookie, and leaves DianJinPlatform uninitialized.
		home.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出？", shadowOf(dialog).getMessage().toString());
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(home.isFinishing());
		assertNotNull(BaseApplication.userInfo);
		assertFalse(ZHttpTask.getCookieString().isEmpty());

		home.onBackPressed();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(home.isFinishing());
		assertNull(BaseApplication.userInfo);
		assertEquals("", ZHttpTask.getCookieString());
		assertFalse(DianJinPlatform.isInitialized());
	}

	@Test
	public void nearbyIsNotAvailableYet() {
		// The nearby button only shows a not-available toast.
		home().findViewById(R.id.nav_nearly).performClick();
		assertEquals("暂无此功能，请等待升级后再使用", ShadowToast.getTextOfLatestToast());
	}
}
