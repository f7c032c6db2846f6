package com.rennobex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The start (README): does the phone's part under Robolectric. It launches the manifest's
 * MAIN/LAUNCHER activity, follows each activity that the app itself starts, idling the main
 * looper while the app's background work runs, and prints each screen it reaches. Only the
 * README's start command runs it (-Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Robolectric's clock starts in 1970: a phone's shows today
		SystemClock.setCurrentTimeMillis(new Date().getTime());
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		for (int screen = 0; intent != null && screen < 10; screen++) {
			Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			List<String> texts = settle(activity);
			System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
			for (String text : texts) {
				System.out.println("   " + text);
			}
			intent = shadowOf(activity).getNextStartedActivity();
		}
	}

	// Idles the main looper until the screen has stayed the same for a second, or the app opens another.
	private static List<String> settle(Activity activity) throws InterruptedException {
		List<String> texts = new ArrayList<>();
		for (int quiet = 0, tick = 0; quiet < 10 && tick < 300 && shadowOf(activity).peekNextStartedActivity() == null; tick++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			List<String> now = new ArrayList<>();
			collect(activity.getWindow().getDecorView(), now);
			quiet = now.equals(texts) ? quiet + 1 : 0;
			texts = now;
		}
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int row = 0; list.getAdapter() != null && row < list.getAdapter().getCount(); row++) {
				List<String> cells = new ArrayList<>();
				collect(list.getAdapter().getView(row, null, list), cells);
				texts.add("row " + row + ": " + String.join(" | ", cells));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
	}
}
