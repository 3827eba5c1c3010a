package com.belrinex.BioRes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belrinex.BioRes.activity.LoginActivity;
import com.belrinex.BioRes.activity.StartActivity;
import com.belrinex.BioRes.model.DataSingleton;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import stubs.bridge.BridgeServer;
import stubs.server.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the stand-ins of stubs/ run on 127.0.0.1 and the app's settings point at
 * them. Each test class runs in its own JVM (surefire reuseForks=false), so the app's static state
 * starts fresh per class.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static BackendServer backend;
	protected static BridgeServer bridge;

	@BeforeClass
	public static void startStandIns() throws Exception {
		if (backend == null) {
			backend = BackendServer.start();
			bridge = BridgeServer.start();
			System.setProperty("biores.server", backend.url());
			System.setProperty("biores.hue.discovery", bridge.discoveryUrl());
		}
	}

	/** Runs what the UI thread has queued, waiting for background tasks to post their results. */
	protected static void idle() {
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		ShadowLooper.idleMainLooper();
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The next screen the activity started, run in place of the system. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !expected.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("expected " + expected.getSimpleName() + " but got " + intent);
		return start(expected, intent);
	}

	/** The screen the activity started next, whichever it is, run in place of the system. */
	@SuppressWarnings("unchecked")
	protected static Activity next(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** From the launcher to the login against the backend stand-in (start screen, agree); the login screen once it answered. */
	protected static LoginActivity loginScreen() {
		StartActivity start = start(StartActivity.class, new Intent());
		for (int box : new int[]{R.id.cb_gelesen, R.id.cb_dsgvo, R.id.cb_privacy})
			((CheckBox) start.findViewById(box)).setChecked(true);
		click(start, R.id.btn_agree);
		LoginActivity login = next(start, LoginActivity.class);
		idle();
		return login;
	}

	/** Logs in from the launcher against the backend stand-in; returns the user selection. */
	protected static Activity login() throws ClassNotFoundException {
		Activity selection = next(loginScreen());
		idle();
		return selection;
	}

	/** The screen once more after the process died, when the person it saved is not stored (the test object, ID -1). */
	protected static Activity restored(Activity screen) {
		DataSingleton.get().currentUser = null;
		Bundle saved = new Bundle();
		saved.putInt("user", -1);
		return Robolectric.buildActivity(screen.getClass(), screen.getIntent()).create(saved).get();
	}

	/** The texts the screen shows, in view order. */
	protected static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE)
			return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}
}
