package com.belrinex.BioRes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.belrinex.BioRes.activity.LoginActivity;
import com.belrinex.BioRes.activity.MainActivity;
import com.belrinex.BioRes.activity.ManagementActivity;
import com.belrinex.BioRes.activity.SelectUserActivity;
import com.belrinex.BioRes.activity.SettingsActivity;
import com.belrinex.BioRes.activity.StartActivity;
import com.belrinex.BioRes.activity.SwitchAccountActivity;
import com.belrinex.BioRes.activity.UpdateActivity;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.services.UpdateService;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.view.ProgressDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** S3-S13: login, account, update, news against the backend stand-in. */
public class AccountTest extends AppTest {

	/** The account and session state the app keeps in memory between the tests of this class. */
	@Before
	public void freshApp() {
		Config.contactEmail = Config.pwd = DataSingleton.get().SID = "";
		Config.skipIntro = false;
		DataSingleton.get().setDBs(new DB[0]);
	}

	private static Activity menu(Activity a, int item) throws Exception {
		shadowOf(a).clickMenuItem(item);
		return next(a);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static String dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static NetworkInfo online;

	private static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!on)
			online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(on ? online : null);
	}

	private static <T extends Activity> T forResult(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return start(cls, intent);
	}

	/** S3: device-hash login reaches user selection with the DB list; "skip intro" logs in at once next time. */
	@Test
	public void loginOnStartAndSkipIntro() throws Exception {
		assertEquals(SelectUserActivity.class, login().getClass());
		String hash = IO_Util.getHash();
		assertFalse(DataSingleton.get().SID.isEmpty());
		assertEquals(10, DataSingleton.get().getDBs().length);

		ActivityController<StartActivity> first = Robolectric.buildActivity(StartActivity.class).setup();
		((CheckBox) first.get().findViewById(R.id.cb_seen)).setChecked(true);
		first.destroy();
		LoginActivity login = next(start(StartActivity.class, new Intent()), LoginActivity.class);
		idle();
		assertEquals(SelectUserActivity.class, next(login).getClass());
		assertFalse(DataSingleton.get().SID.isEmpty());
		assertEquals(hash, IO_Util.getHash());
	}

	/** S4: without network the cached conf lets the app start with the cached DB list, without a session. */
	@Test
	public void offlineWithCachedData() throws Exception {
		login();
		DataSingleton.get().setDBs(new DB[0]);
		network(false);
		StartActivity start = start(StartActivity.class, new Intent());
		click(start, R.id.btn_agree);
		LoginActivity login = next(start, LoginActivity.class);
		assertTrue(login.isFinishing());
		next(login, SelectUserActivity.class);
		assertEquals(10, DataSingleton.get().getDBs().length);
		assertTrue(DataSingleton.get().SID.isEmpty());
	}

	/** Offline without a cached conf there is no way in: the start screen asks for a connection. */
	@Test
	public void offlineWithoutConfAsksForConnection() {
		network(false);
		StartActivity start = start(StartActivity.class, new Intent());
		for (int box : new int[]{R.id.cb_gelesen, R.id.cb_dsgvo, R.id.cb_privacy})
			((CheckBox) start.findViewById(box)).setChecked(true);
		click(start, R.id.btn_agree);
		assertEquals(start.getString(R.string.connect_to_internet), toast());
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	/** S5: started offline, the main menu's retry logs in once the network is back. */
	@Test
	public void retryLoginFromMainMenu() throws Exception {
		login();
		network(false);
		StartActivity start = start(StartActivity.class, new Intent());
		click(start, R.id.btn_agree);
		SelectUserActivity selection = next(next(start, LoginActivity.class), SelectUserActivity.class);
		shadowOf((ListView) selection.findViewById(R.id.lv_people)).performItemClick(0);
		idle();
		MainActivity main = next(selection, MainActivity.class);
		assertTrue(DataSingleton.get().SID.isEmpty());
		network(true);
		LoginActivity login = (LoginActivity) menu(main, R.id.action_retry_login);
		idle();
		next(login, SelectUserActivity.class);
		assertFalse(DataSingleton.get().SID.isEmpty());
	}

	/** S7: an older app is offered the update; "later" goes on, "now" downloads it and hands it to the installer. */
	@Test
	public void updateOlderApp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "3.0.9";
		UpdateActivity update = (UpdateActivity) login();
		assertTrue(dialog().contains("3.1.0"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		next(update, SelectUserActivity.class);

		update = start(UpdateActivity.class, new Intent());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(update.getString(R.string.download_successfull), toast());
		assertTrue(FS_Utility.getAPK(update).length() > 0);
		PackageInstaller installer = app.getPackageManager().getPackageInstaller();
		shadowOf(installer).setSessionSucceeds(installer.getAllSessions().get(0).getSessionId());
		Intent status = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UpdateService.class.getName(), status.getComponent().getClassName());
	}

	/** S8: register from Settings: an invalid e-mail is refused, a valid one is kept and logs in later. */
	@Test
	public void registerFromSettings() throws Exception {
		SettingsActivity settings = (SettingsActivity) menu(login(), R.id.action_settings_menu);
		click(settings, R.id.btn_register);
		LoginActivity register = forResult(settings, LoginActivity.class);
		type(register, R.id.et_ID_email, "carla.example.org");
		type(register, R.id.et_pwd, "carla123");
		click(register, R.id.btn_changeContact);
		assertEquals(register.getString(R.string.please_enter__valid__email), toast());
		type(register, R.id.et_ID_email, "carla@example.org");
		click(register, R.id.btn_changeContact);
		idle();
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		assertTrue(FS_Utility.fileGetContent("config", register, true).contains("carla@example.org"));

		login();
		assertFalse(DataSingleton.get().SID.isEmpty());
	}

	/** S9: change the e-mail and password in Settings; unchanged data is refused; the new login works. */
	@Test
	public void changePassword() throws Exception {
		Config.contactEmail = "anna@example.org";
		Config.pwd = "anna1234";
		SettingsActivity settings = (SettingsActivity) menu(login(), R.id.action_settings_menu);
		LoginActivity change = (LoginActivity) next(clickAnd(settings, R.id.btn_changeLogin));
		click(change, R.id.btn_changeContact);
		idle();
		assertEquals(change.getString(R.string.error_data_unchanged), toast());
		change = (LoginActivity) next(clickAnd(settings, R.id.btn_changeLogin));
		type(change, R.id.et_ID_email, "anna+work@example.org");
		type(change, R.id.et_pwd, "anna5678");
		click(change, R.id.btn_changeContact);
		idle();
		assertTrue(change.isFinishing());
		assertEquals("anna5678", Config.pwd);
		assertEquals("anna+work@example.org", Config.contactEmail);
		login();
		assertFalse(DataSingleton.get().SID.isEmpty());
	}

	private static Activity clickAnd(Activity a, int id) {
		click(a, id);
		return a;
	}

	/** S10: switch to another account; a wrong password is refused by the server. */
	@Test
	public void switchAccount() throws Exception {
		SettingsActivity settings = (SettingsActivity) menu(login(), R.id.action_settings_menu);
		String sid = DataSingleton.get().SID;
		SwitchAccountActivity sw = (SwitchAccountActivity) next(clickAnd(settings, R.id.btn_changeAccount));
		type(sw, R.id.et_ID_email, "dora@example.org");
		type(sw, R.id.et_pwd, "wrong");
		click(sw, R.id.btn_changeContact);
		idle();
		assertTrue(toast().contains("password is wrong"));
		assertFalse(sw.isFinishing());
		type(sw, R.id.et_pwd, "dora1234");
		click(sw, R.id.btn_changeContact);
		idle();
		assertEquals(sw.getString(R.string.switch_success), toast());
		assertTrue(sw.isFinishing());
		assertEquals("dora@example.org", Config.contactEmail);
		assertFalse(sid.equals(DataSingleton.get().SID));
	}

	/** S11: the reset mail from the account switch carries a new password that logs in; it is no switch itself. */
	@Test
	public void passwordResetMail() throws Exception {
		SettingsActivity settings = (SettingsActivity) menu(login(), R.id.action_settings_menu);
		SwitchAccountActivity sw = (SwitchAccountActivity) next(clickAnd(settings, R.id.btn_changeAccount));
		type(sw, R.id.et_ID_email, "emil@example.org");
		click(sw, R.id.btn_forgotPwd);
		idle();
		assertTrue(toast().contains("new password has been sent"));
		assertFalse(sw.isFinishing());
		String[] mail = backend.mails.get(backend.mails.size() - 1);
		assertEquals("emil@example.org", mail[0]);
		type(sw, R.id.et_pwd, mail[1].replaceAll(".*: ", ""));
		click(sw, R.id.btn_changeContact);
		idle();
		assertEquals(sw.getString(R.string.switch_success), toast());
	}

	/** A reset mail asked for on the register screen neither registers nor closes it as registered. */
	@Test
	public void resetMailIsNoRegistration() throws Exception {
		SettingsActivity settings = (SettingsActivity) menu(login(), R.id.action_settings_menu);
		click(settings, R.id.btn_register);
		LoginActivity register = forResult(settings, LoginActivity.class);
		type(register, R.id.et_ID_email, "nobody@example.org");
		click(register, R.id.btn_forgotPwd);
		idle();
		assertTrue(toast().contains("no account"));
		type(register, R.id.et_ID_email, "emil@example.org");
		click(register, R.id.btn_forgotPwd);
		idle();
		assertTrue(register.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(register).getResultCode());
		assertEquals("", Config.contactEmail);
	}

	/** S12: leaving the app (the start screen goes) logs out: the server ends the session. */
	@Test
	public void logoutWhenLeaving() throws Exception {
		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
		click(start.get(), R.id.btn_agree);
		LoginActivity login = next(start.get(), LoginActivity.class);
		idle();
		String sid = DataSingleton.get().SID;
		assertFalse(sid.isEmpty());
		start.destroy();
		idle();
		assertEquals("", DataSingleton.get().SID);
		assertTrue(NetworkUtility.execRequest(backend.url() + "?api=3&mode=dblist&sid=" + sid, null).contains("\"error_no\":100"));
	}

	/** S13: news come after the DB list, show at user selection and in Management, and only once per account. */
	@Test
	public void newsAtSelectionAndManagement() throws Exception {
		Activity selection = login();
		assertTrue(dialog().contains("New databases"));
		ManagementActivity management = (ManagementActivity) menu(selection, R.id.action_manage);
		click(management, R.id.btn_news);
		assertTrue(dialog().contains("keep the app up to date"));
		FS_Utility.deleteFileFromCache("news.html", management);
		int shown = ShadowDialog.getShownDialogs().size();
		login();
		for (Dialog d : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size()))
			assertTrue(d instanceof ProgressDialog);
		assertFalse(IO_Util.hasNews(management));
	}

	/** Task 5: a wrong stored password ends the login without going on to the user selection. */
	@Test
	public void wrongPasswordStops() {
		Config.contactEmail = "dora@example.org";
		Config.pwd = "nope";
		StartActivity start = start(StartActivity.class, new Intent());
		click(start, R.id.btn_agree);
		LoginActivity login = next(start, LoginActivity.class);
		idle();
		assertTrue(DataSingleton.get().gotWrongPwd);
		assertTrue(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(toast().contains("password is wrong"));
	}

	/** Task 2: a session the server no longer knows gets its message and no DBs (user selection restored after process death). */
	@Test
	public void dbListWithExpiredSession() throws Exception {
		login();
		String sid = DataSingleton.get().SID;
		NetworkUtility.execRequest(backend.url() + "?api=3&mode=logout&sid=" + sid, null);
		DataSingleton.get().setDBs(new DB[0]);
		Bundle saved = new Bundle();
		saved.putString("SID", sid);
		SelectUserActivity selection = Robolectric.buildActivity(SelectUserActivity.class).create(saved).get();
		idle();
		assertEquals(0, DataSingleton.get().getDBs().length);
		assertTrue(ShadowToast.showedToast(selection.getString(R.string.error_no_dbs)));
		assertTrue(ShadowToast.showedToast("Your session has expired. Please log in again."));
	}
}
