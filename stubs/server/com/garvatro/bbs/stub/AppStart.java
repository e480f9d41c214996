/*
 * Runs the launcher and then MainActivity under Robolectric against a local forum server and
 * prints the home list. Unlike on a device, the main looper advances only when step() idles it 50
 * ms, and each wait stops after 300 steps.
 */
package com.garvatro.bbs.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garvatro.bbs.R;
import com.garvatro.bbs.activity.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): starts the stub forum server on 127.0.0.1, launches the app's
 * launcher activity in Robolectric, its host here, and prints the home screen once it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		ForumServer server = ForumServer.start(0);
		System.setProperty("bbs.host", server.getHost());
		try {
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage("com.garvatro.bbs");
			Activity flash = Robolectric.buildActivity(
					Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
			Intent next = null;
			for (int i = 0; i < 300 && next == null; i++) {
				step();
				next = shadowOf(flash).getNextStartedActivity();
			}
			MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
			ListView list = (ListView) home.findViewById(R.id.list);
			for (int i = 0; i < 300 && list.getAdapter().getCount() <= list.getHeaderViewsCount(); i++) {
				step();
			}
			System.out.println("==== " + text(home, R.id.forum_name) + " ====");
			System.out.println(text(home, R.id.name));
			System.out.println("刷新时间: " + text(home, R.id.refresh_newest_date));
			ListAdapter adapter = list.getAdapter();
			for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
				View row = adapter.getView(i, null, list);
				System.out.println(text(row, R.id.posts_list_item_title) + " | "
						+ text(row, R.id.posts_list_item_author_time) + " | "
						+ text(row, R.id.posts_list_item_replynum));
			}
		} finally {
			server.stop();
		}
	}

	private static void step() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Thread.sleep(10);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
