/*
 * Asks the package manager for the app's launch intent, starts the activity it names and prints a
 * heading with its short class name and title, then each visible text view in view-tree order.
 */
package com.galvonex.smarthome;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the activity that the manifest declares for the launcher, as the phone's
 * launcher would, and prints what its screen shows. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherRun {
	@Test
	public void start() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() drives create, start, post-create, resume and visible, so the view tree exists
		// before it is walked.
		Activity screen = Robolectric.buildActivity(classOf(launch), launch).setup().get();
		System.out.println("== " + launch.getComponent().getShortClassName() + " (" + screen.getTitle() + ")");
		print(screen.getWindow().getDecorView());
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static void print(View v) {
		// A view that is not visible is skipped with its whole subtree, so nothing inside a hidden
		// group prints.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// EditText is tested before clickability; an empty text prints its hint in
			// parentheses, or nothing when there is no hint.
			String kind = v instanceof EditText ? "field" : v.isClickable() ? "button" : "text";
			String shown = t.getText().length() > 0 ? t.getText().toString() : t.getHint() == null ? "" : "(" + t.getHint() + ")";
			System.out.println(kind + ": " + shown);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
