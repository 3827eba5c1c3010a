package com.belrinex.BioRes;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belrinex.BioRes.activity.MainActivity;
import com.belrinex.BioRes.activity.PhotoActivity;
import com.belrinex.BioRes.activity.TestActivity;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Module;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.IO_Util;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the test and result jobs. */
@Config(shadows = TestFlows.JpegCamera.class)
public abstract class TestFlows extends AppTest {

	/** Robolectric's camera hands the JPEG callback no bytes; this one hands it a small picture of its own. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			jpeg.onPictureTaken(("JPEG " + System.nanoTime()).getBytes(), null);
		}
	}

	/** Books the modules the way a paid login answer would (test code only). */
	static void pay(Module... modules) {
		for (Module m : modules) {
			m.expiration_date = 0;
			m.setActivated(true);
		}
	}

	/**
	 * Logs in from the launcher against the stand-in (which loads the DB list), works with one
	 * person, books the modules and opens the main menu. The rules count as read (Settings boxes).
	 */
	static MainActivity main(Module... paid) {
		com.belrinex.BioRes.model.Config.offline = false; // a former test of the class may have left it on
		try {
			login(); // the stand-in books no client management: SelectUserActivity, DB list loaded
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		for (int i = 0; i < 20 && DataSingleton.get().getDBs().length == 0; i++)
			idle(); // task 2
		pay(paid);
		DataSingleton.get().currentUser = new User(1, User.Type.HUMAN, "Ann", "Lee");
		IO_Util.saveUsers(new User[]{DataSingleton.get().currentUser}, RuntimeEnvironment.getApplication()); // the person as created
		com.belrinex.BioRes.model.Config.skipTestRules = com.belrinex.BioRes.model.Config.skipSendRules = com.belrinex.BioRes.model.Config.skipSendExplanation = true;
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
		MainActivity main = start(MainActivity.class, new Intent());
		while (shadowOf(main).getNextStartedActivityForResult() != null) ; // the screens of the login
		return main;
	}

	/** The test screen a main menu button opens, its confirmation answered with yes. */
	static TestActivity test(MainActivity main, int button) {
		click(main, button);
		TestActivity test = next(main, TestActivity.class);
		answer(AlertDialog.BUTTON_POSITIVE);
		return test;
	}

	static void answer(int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d != null && d.isShowing())
			d.getButton(button).performClick();
		idle();
	}

	/** Toggles the DB rows at the given list positions. */
	static void choose(Activity a, int... rows) {
		ListView lv = a.findViewById(R.id.lv_DBs);
		ListAdapter ad = lv.getAdapter();
		for (int row : rows)
			ad.getView(row, null, lv).findViewById(R.id.tb_DB).performClick();
		idle();
	}

	/** Takes the photos through PhotoActivity (Robolectric's camera) and hands them back. */
	static PhotoActivity photo(Activity test) {
		return forResult(test, PhotoActivity.class, p -> {
			while (!p.isFinishing())
				click(p, R.id.button_capture);
		});
	}

	/** Runs the screen an activity started for a result and hands its result back. */
	static <T extends Activity> T forResult(Activity from, Class<T> cls, java.util.function.Consumer<T> user) {
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(cls.getName(), started.intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(cls, started.intent).setup().get();
		idle();
		user.accept(a);
		shadowOf(from).receiveResult(started.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		back(from);
		return a;
	}

	/** Back at a screen: it comes to the front again (onResume). */
	static void back(Activity a) {
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
		idle();
	}

	/** Ticks the result rows at the given positions. */
	static void tick(ListView lv, int... rows) {
		for (int row : rows)
			((CheckBox) lv.getAdapter().getView(row, null, lv).findViewById(R.id.cb_result)).performClick();
	}

	/** Picks a list in the checklist chooser (flavour 20: seven lists). */
	static void pickList(int list) {
		ListView lv = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(lv).performItemClick(list);
		idle();
	}

	/** The started intent's screen. */
	static String started() {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return i == null ? null : i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
	}
}
