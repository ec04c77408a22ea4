package com.galvonex.smarthome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubcloud.StubCloud;

/**
 * Test host: does what Android does around the app under Robolectric. It grants the manifest's
 * permissions, gives MediaPlayer its media info, starts each activity and service that the app
 * asks for, and idles the main looper while the app's background tasks and MQTT run.
 */
class Host {
	final Application app = RuntimeEnvironment.getApplication();
	final StubCloud cloud;
	Activity screen;
	ActivityController<?> controller;
	ServiceController<mqttService> service;
	int starts;
	final List<Activity> screens = new ArrayList<Activity>();
	/** What the app threw on a background thread, where Android would end the app. */
	final List<Throwable> crashes = new ArrayList<Throwable>();

	Host() throws Exception {
		cloud = StubCloud.start();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		String[] perms = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(perms);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		if (MyApplication.mClient != null) {
			try {
				MyApplication.mClient.disconnectForcibly(100, 100);
				MyApplication.mClient.close();
			} catch (Exception e) {
				// a link left by an earlier test
			}
		}
		MyApplication.mClient = null;
		// the reconnect timer that an earlier test's lost link left running; a new process has none
		Field timer = mqttService.class.getDeclaredField("timer");
		timer.setAccessible(true);
		((Timer) timer.get(null)).cancel();
	}

	MyApplication myApp() {
		return (MyApplication) app;
	}

	/** Starts what the app asked for: activities become the screen, services get their start. */
	void follow() {
		Intent next;
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			if (next.getComponent() != null && next.getComponent().getClassName().equals(mqttService.class.getName())) {
				if (service == null) {
					service = Robolectric.buildService(mqttService.class, next).create();
				}
				service.withIntent(next).startCommand(0, ++starts);
			}
		}
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			launch(next);
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Activity> T launch(Intent intent) {
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			if (controller != null && !screen.isFinishing()) {
				controller.pause().stop();
			}
			controller = Robolectric.buildActivity(cls, intent).setup();
			screen = (Activity) controller.get();
			screens.add(screen);
			return (T) screen;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	<T extends Activity> T launch(Class<T> cls) {
		return launch(new Intent(app, cls));
	}

	/** Idles the main looper and follows the app until the condition holds, or fails after ms. */
	void until(long ms, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			follow();
			if (!crashes.isEmpty()) {
				throw new AssertionError("the app crashed", crashes.get(0));
			}
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; screen " + screen + ", toast " + ShadowToast.getTextOfLatestToast()
						+ ", link " + (MyApplication.mClient != null && MyApplication.mClient.isConnected()) + ", controller got " + cloud.requests);
			}
			Thread.sleep(20);
		}
	}

	void idleFor(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		until(ms + 1000, () -> System.currentTimeMillis() > end);
	}

	boolean on(Class<? extends Activity> cls) {
		return cls.isInstance(screen);
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	void type(int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	void click(int id) {
		tap(screen.findViewById(id));
	}

	/** Clicks a view and lets the main looper handle what the click posted. */
	void tap(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	View view(int id) {
		return screen.findViewById(id);
	}

	/** Opens a feature screen from the main menu by its cell's name. */
	void open(String name) throws Exception {
		GridView menu = (GridView) view(R.id.gv_mainmenu);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			View cell = menu.getAdapter().getView(i, null, menu);
			if (((TextView) cell.findViewById(R.id.tv_icon)).getText().toString().equals(name)) {
				menu.performItemClick(cell, i, i);
			}
		}
		follow();
	}

	/** The row of a list that shows the given text, as the list draws it. */
	View row(int listId, String shown) throws Exception {
		ListView list = (ListView) view(listId);
		until(10000, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (shows(row, shown)) {
				return row;
			}
		}
		throw new AssertionError("no row shows " + shown);
	}

	static boolean shows(View v, String shown) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(shown)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), shown)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The drawable resource a view's background was made from. */
	static int background(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/** From the launcher: types the account and password and signs in; waits for the main menu. */
	MainActivity signIn(String user, String password) throws Exception {
		launch(loginUI.class);
		type(R.id.et_user, user);
		type(R.id.et_pwd, password);
		click(R.id.btn_login);
		until(20000, () -> on(MainActivity.class) && MyApplication.mClient != null && MyApplication.mClient.isConnected()
				&& myApp().access_token != null && myApp().deviceList != null);
		return (MainActivity) screen;
	}
}
