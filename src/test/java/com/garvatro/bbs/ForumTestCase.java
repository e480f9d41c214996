package com.garvatro.bbs;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garvatro.bbs.http.ZHttpTask;
import com.garvatro.bbs.http.ZTLogin;
import com.garvatro.bbs.http.ZTVerifyImage;
import com.garvatro.bbs.stub.ForumServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests: one stub forum server per sandbox, Configs pointed at it before the app reads
 * it, its state re-seeded before each test and the app's static state cleared after.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestCase {
	protected static final ForumServer server;

	static {
		try {
			// Port 0 lets the system pick a free port.
			server = ForumServer.start(0);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Must run before Configs is loaded, because Configs reads bbs.host only once, when the
		// class loads.
		System.setProperty("bbs.host", server.getHost());
	}

	@Before
	public void resetServer() {
		server.reset();
		// Tests may set down to true; every test starts with the server reachable.
		server.down = false;
	}

	@After
	public void clearApp() {
		BaseApplication.getInst().quit();
	}

	/** Runs the main looper (moving its clock on) until the condition holds, for 15 s at most. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// idleFor moves the main looper's clock so delayed posts run. The short sleep lets
			// background threads make progress. The 15 s limit uses real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				fail("interrupted");
			}
		}
	}

	/** Runs a task and waits for its listener. */
	protected static void runTask(ZHttpTask task) throws Exception {
		// An array so the lambda can write the flag.
		final boolean[] done = { false };
		task.setOnEventListener(msg -> done[0] = true);
		task.execute();
		waitFor(() -> done[0]);
	}

	/** Logs in through ZTLogin's steps and the captcha, as LoginActivity does. */
	protected static ZTLogin login(String name, String password) throws Exception {
		ZTLogin login = new ZTLogin();
		login.setLoginInfo(name, password);
		// The same task runs twice: before and after the captcha fields are filled with the hash
		// and the code the stub issued.
		runTask(login);
		ZTVerifyImage verify = new ZTVerifyImage();
		runTask(verify);
		login.sechash = verify.sechash;
		login.seccodeverify = server.lastCaptchaCode();
		runTask(login);
		assertTrue(login.responseSuccess());
		// Later app code reads the logged-in user from BaseApplication.userInfo.
		BaseApplication.userInfo = login;
		return login;
	}
}
