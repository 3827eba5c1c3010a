package com.belrinex.BioRes;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import com.belrinex.BioRes.activity.LoginActivity;
import com.belrinex.BioRes.activity.SelectUserActivity;
import com.belrinex.BioRes.activity.StartActivity;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.utils.IO_Util;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** S3-S13: login, account, update, news against the backend stand-in. */
public class AccountTest extends AppTest {

	/** S3: device-hash login reaches user selection with the DB list and news; "skip intro" logs in at once next time. */
	@Test
	public void loginOnStartAndSkipIntro() throws Exception {
		Activity selection = login();
		assertEquals(SelectUserActivity.class, selection.getClass());
		String sid = DataSingleton.get().SID, hash = IO_Util.getHash();
		assertFalse(sid.isEmpty());
		assertEquals(10, DataSingleton.get().getDBs().length);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("New databases"));

		ActivityController<StartActivity> first = Robolectric.buildActivity(StartActivity.class).setup();
		((CheckBox) first.get().findViewById(R.id.cb_seen)).setChecked(true);
		first.destroy();
		StartActivity start = start(StartActivity.class, new Intent());
		LoginActivity login = next(start, LoginActivity.class);
		idle();
		assertEquals(SelectUserActivity.class, next(login).getClass());
		assertFalse(DataSingleton.get().SID.isEmpty());
		assertEquals(hash, IO_Util.getHash());
	}
}
