/*
 * Tests the single-user flavour, selected by the app.mode system property: creating one's own
 * user, changing it once from settings, and reloading a config saved under a higher user limit.
 * The user made on the selection screen becomes DataSingleton's current user, settings lead to the
 * change screen, and a successful change sets Config.userDataChanged, after which the change
 * button is hidden. The second test saves the config with client management booked, drops the
 * booking and loads it again.
 */
package com.belrinex.BioRes;

import com.belrinex.BioRes.activity.ChangeDataActivity;
import com.belrinex.BioRes.activity.MainActivity;
import com.belrinex.BioRes.activity.SelectUserActivity;
import com.belrinex.BioRes.activity.SettingsActivity;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** U4 in a single-user flavour (1): one's own data, created once and changed once from Settings. */
public class SingleUserTest extends UserScreens {

	static {
		// Set in a static initialiser so the mode is in place before any test of the class starts
		// the app.
		System.setProperty("app.mode", "1");
	}

	@Test
	public void u04_ownDataFromSettings() throws Exception {
		SelectUserActivity sel = selection();
		type(sel, R.id.et_firstname, "Eva");
		type(sel, R.id.et_lastname, "Kern");
		// In this flavour the new person button creates one's own user and goes straight to the
		// main screen.
		click(sel, R.id.btn_newPerson);
		MainActivity main = next(sel, MainActivity.class);
		shadowOf(main).clickMenuItem(R.id.action_settings_menu);
		SettingsActivity set = next(main, SettingsActivity.class);
		click(set, R.id.btn_changeUserData);
		ChangeDataActivity change = next(set, ChangeDataActivity.class);
		type(change, R.id.et_email, "eva@"); // mistake: a broken e-mail address
		// The broken e-mail is rejected with a toast and nothing is saved; the second attempt
		// saves both changed fields.
		click(change, R.id.btn_newPerson);
		assertEquals(change.getString(R.string.please_enter_valid_email), toast());
		type(change, R.id.et_email, "eva@kern.example");
		type(change, R.id.et_lastname, "Kern-Berg");
		click(change, R.id.btn_newPerson);
		// The stored users file and the current user in memory both carry the new last name.
		assertEquals("Kern-Berg|eva@kern.example", UsersTest.join(stored("users").getJSONObject(0), "lastname", "email"));
		assertEquals("Kern-Berg", DataSingleton.get().currentUser.getLastname());
		assertTrue(Config.userDataChanged);
		shadowOf(main).clickMenuItem(R.id.action_settings_menu);
		// After one change, the settings screen hides the change button.
		assertFalse(next(main, SettingsActivity.class).findViewById(R.id.btn_changeUserData).isShown()); // once only
	}

	/** A config saved while client management lifted the user limit loads again under the limit of one. */
	@Test
	public void configSavedWithClientManagementLoads() throws Exception {
		Config.userDataChanged = true;
		// Booking client management raises MAX_USERS to 1000 before the config is saved.
		paid(Modules.clientManagement);
		assertEquals(1000, App.MAX_USERS);
		IO_Util.saveConfig(ctx());
		// With no module booked the limit is one again; loading must still succeed, and the saved
		// userDataChanged value comes back false.
		paid();
		Config.skipIntro = Config.configLoaded = false;
		IO_Util.loadConfig(ctx());
		assertTrue(Config.configLoaded);
		assertFalse(Config.userDataChanged);
	}
}
