package com.belrinex.BioRes;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belrinex.BioRes.activity.MainActivity;
import com.belrinex.BioRes.activity.PhotoActivity;
import com.belrinex.BioRes.activity.TestActivity;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Module;
import com.belrinex.BioRes.model.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the test and result jobs. */
public abstract class TestFlows extends AppTest {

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
		try {
			login(); // the stand-in books no client management: SelectUserActivity, DB list loaded
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		for (int i = 0; i < 20 && DataSingleton.get().getDBs().length == 0; i++)
			idle(); // task 2
		Config.offline = false;
		pay(paid);
		DataSingleton.get().currentUser = new User(1, User.Type.HUMAN, "Ann", "Lee");
		Config.skipTestRules = Config.skipSendRules = Config.skipSendExplanation = true;
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		return start(MainActivity.class, new Intent());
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
		ShadowActivity.IntentForResult capture = shadowOf(test).getNextStartedActivityForResult();
		PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, capture.intent).setup().get();
		idle();
		while (!photo.isFinishing())
			click(photo, R.id.button_capture);
		shadowOf(test).receiveResult(capture.intent, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
		idle();
		return photo;
	}
}
