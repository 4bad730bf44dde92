package com.dratara.mountainTrack;

import static com.dratara.mountainTrack.TestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's start command. It starts the app under Robolectric from its manifest's
 * launcher activity, as a fresh install, with the stand-in tracker server running, and prints what
 * the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Process server = startTrackerServer();
		try {
			installedDaysAgo(0);
			Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
			Activity activity = Robolectric.buildActivity(
					Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class),
					launcher).setup().get();
			idle();
			System.out.println("\n=== " + activity.getClass().getSimpleName() + " ===");
			print(activity.getWindow().getDecorView());
		} finally {
			server.destroy();
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
			System.out.println(view.getClass().getSimpleName() + ": " + shown);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
