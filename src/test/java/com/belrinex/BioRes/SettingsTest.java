/*
 * Robolectric tests for the settings screen, the rules screen, the language choice, user JSON, the
 * person form checks, birthday formatting and stored groups. Each test reaches its screen through
 * settings(), which opens the selection screen and picks the settings menu item. Most checks go
 * through the shared Config fields and the "config" file, so a test resets the Config fields it
 * means to observe before the app reloads them. message() reads the text of the current alert
 * dialog, so it must be called while the dialog under test is the latest one shown.
 */
package com.belrinex.BioRes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrinex.BioRes.activity.RulesActivity;
import com.belrinex.BioRes.activity.SelectUserActivity;
import com.belrinex.BioRes.activity.SettingsActivity;
import com.belrinex.BioRes.activity.StartActivity;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.GraphType;
import com.belrinex.BioRes.model.Group;
import com.belrinex.BioRes.model.Percentage;
import com.belrinex.BioRes.model.TestDataSource;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;
import com.belrinex.BioRes.utils.NetworkUtility;

import org.json.JSONObject;
import org.junit.Test;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** U13-U14: the settings in flavour 20, and the rules the people's jobs rest on. */
public class SettingsTest extends UserScreens {

	/**
	 * Opens the user selection screen, clicks its settings menu item and returns the
	 * SettingsActivity that click started, so every settings test begins from the same path.
	 */
	static SettingsActivity settings() throws Exception {
		SelectUserActivity sel = selection();
		shadowOf(sel).clickMenuItem(R.id.action_settings_menu);
		return next(sel, SettingsActivity.class);
	}

	/**
	 * Reads the message view of the latest alert dialog, which is where the settings and form
	 * checks put their error texts.
	 */
	static String message() {
		return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
	}

	/** U13: every box and choice is saved in the config and read back on the next start; the search engine is checked. */
	@Test
	public void u13_everySettingSavedAndReadBack() throws Exception {
		// Books every module whose boxes or choices the test ticks, so that all of them are shown
		// on the screen.
		paid(Modules.clientManagement, Modules.send, Modules.splitDBs, Modules.synchronization, Modules.offlineMode, Modules.diode, Modules.displayOptions);
		SettingsActivity set = settings();
		int[] boxes = {R.id.cb_wifi, R.id.cb_intro, R.id.cb_testRules, R.id.cb_useUserLists, R.id.cb_useGroups, R.id.cb_sendRules,
				R.id.cb_sendExpl, R.id.cb_splitDBs, R.id.cb_doBackup, R.id.cb_visitPerDay};
		for (int box : boxes)
			assertTrue(set.findViewById(box).isShown());
		// One click per box flips it, so the saved values further down are the opposite of each
		// box's starting state.
		for (int box : boxes)
			click(set, box);
		// The offline box is refused at once with a dialog and stays unticked, which is why it is
		// saved as nothing and left out of the keys.
		click(set, R.id.cb_offline); // mistake: offline without cached DBs
		assertEquals(set.getString(R.string.empty_db_cache), message());
		assertFalse(((CheckBox) set.findViewById(R.id.cb_offline)).isChecked());
		click(set, R.id.rb_diode);
		click(set, R.id.rb_sine);
		click(set, R.id.rb_show_number);
		click(set, R.id.cb_customSE);
		EditText se = set.findViewById(R.id.et_customSE);
		se.setText("www.example.org/?q=%s"); // mistakes: no protocol, then no placeholder
		// OK only finishes the screen when the custom search URL has a protocol and a %s
		// placeholder; each failed check shows its own dialog and keeps the screen open.
		click(set, R.id.btn_ok);
		assertEquals(set.getString(R.string.no_protocoll), message());
		se.setText("https://www.example.org/?q=");
		click(set, R.id.btn_ok);
		assertEquals(set.getString(R.string.no_placeholder), message());
		assertFalse(set.isFinishing());
		se.setText("https://www.example.org/?q=%s");
		click(set, R.id.btn_ok);
		assertTrue(set.isFinishing());

		// Four false values among the ticked boxes mean those boxes started ticked and one click
		// cleared them; DIODE, SINUS and NUMBER come from the three radio clicks.
		String saved = "true|true|true|false|false|true|true|false|true|false|DIODE|SINUS|NUMBER|true|https://www.example.org/?q=%s";
		String keys[] = {"wifiOnly", "skipIntro", "skipTestRules", "useUserLists", "useGroups", "skipSendRules", "skipSendExplanation",
				"splitDBs", "doBUP", "visitPerDay", "test_source", "graph", "perc", "useOwnSE", "ownSE"};
		// The keys are read from the saved "config" file in the same order as the expected string,
		// so a wrong key or a missing save shows as a mismatch.
		assertEquals(saved, UsersTest.join(new JSONObject(FS_Utility.fileGetContent("config", ctx(), true)), keys));
		// the next start reads them back
		NetworkUtility.onlyWLAN = Config.skipIntro = Config.skipTestRules = Config.skipSendRules = Config.skipSendExplanation = Config.activateBackup = Config.useCustomSearchEngine = false;
		Config.useIndividualCheckListNames = Config.useGroups = Config.saveVisitPerDay = true;
		Config.setSplitDBs(true);
		Config.source = TestDataSource.FOTO;
		Config.graphType = GraphType.CALENDAR;
		Config.perc = Percentage.BOTH;
		Config.customSearchEngine = "";
		// Clearing configLoaded makes the start screen read the config file again instead of
		// keeping the in-memory values.
		Config.configLoaded = false;
		start(StartActivity.class, new Intent());
		assertEquals(saved, NetworkUtility.onlyWLAN + "|" + Config.skipIntro + "|" + Config.skipTestRules + "|" + Config.useIndividualCheckListNames + "|"
				+ Config.useGroups + "|" + Config.skipSendRules + "|" + Config.skipSendExplanation + "|" + Config.splitDBs() + "|" + Config.activateBackup + "|"
				+ Config.saveVisitPerDay + "|" + Config.source + "|" + Config.graphType + "|" + Config.perc + "|" + Config.useCustomSearchEngine + "|" + Config.customSearchEngine);
		// A second settings screen, opened straight from an intent, must show the reloaded values;
		// choosing the positive wave and OK saves at once.
		set = start(SettingsActivity.class, new Intent());
		click(set, R.id.rb_pos_wave);
		click(set, R.id.btn_ok);
		assertEquals(GraphType.WAVE_POSITIVE, Config.graphType);
		// A third screen, opened fresh, shows the saved wave choice ticked.
		assertTrue(((RadioButton) start(SettingsActivity.class, new Intent()).findViewById(R.id.rb_pos_wave)).isChecked());
	}

	/** U13: on a first run the rules ask once whether to use Wi-Fi only; Settings re-open the rules without "next". */
	@Test
	public void u13_rulesAndWifiQuestion() throws Exception {
		// With configLoaded false the rules screen treats the run as a first start and asks the
		// internet question.
		Config.configLoaded = false; // a first run
		SettingsActivity set = settings();
		click(set, R.id.btn_open_test_rules);
		RulesActivity rules = next(set, RulesActivity.class);
		assertEquals(rules.getString(R.string.internet_type), message());
		// The negative button means Wi-Fi only; the answer is written to the config file at once,
		// as the next two assertions check.
		answer(DialogInterface.BUTTON_NEGATIVE); // Wi-Fi only
		assertTrue(NetworkUtility.onlyWLAN);
		assertEquals("true", new JSONObject(FS_Utility.fileGetContent("config", ctx(), true)).getString("wifiOnly"));
		// Opened from settings, the rules screen hides its next button and shows the instructional
		// HTML parsed into plain text.
		assertFalse(rules.findViewById(R.id.btn_next).isShown());
		assertEquals(NetworkUtility.parseHTML(rules.getString(R.string.instructionalText)).toString(),
				((TextView) rules.findViewById(R.id.tv_instructions)).getText().toString());
		// The question dialog is kept so a second rules screen can be checked to show no new
		// dialog.
		AlertDialog wifi = dialog();
		click(set, R.id.btn_open_send_expl);
		rules = next(set, RulesActivity.class);
		// If the second rules screen asked again, dialog() would return a new dialog and this
		// would fail.
		assertEquals(wifi, dialog()); // asked once only
		assertEquals(rules.getString(R.string.sendHintsHead), ((TextView) rules.findViewById(R.id.tv_rulesHead)).getText().toString());
	}

	/** U14: a new language is saved and the app restarts at the start screen in it; the device's own language needs no restart. */
	@Test
	public void u14_language() throws Exception {
		SettingsActivity set = settings();
		Spinner languages = set.findViewById(R.id.sp_languages);
		// Drains the activities the login started, so the checks below only see what the language
		// spinner starts.
		while (shadowOf(set).getNextStartedActivity() != null)
			; // screens the login started before
		languages.setSelection(2); // mistake: "english", the device's language anyway (no idle: the host reports a choice once more on layout)
		assertEquals("en", Config.lang);
		// English is the device language, so choosing it stores "en" and starts no restart.
		assertNull(shadowOf(set).getNextStartedActivity());
		// Position 1 is German: it is saved as "de" and the app restarts at the start screen.
		languages.setSelection(1);
		assertEquals("de", new JSONObject(FS_Utility.fileGetContent("config", ctx(), true)).getString("lang"));
		Intent restart = shadowOf(set).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
		// The restarted start screen already shows its welcome text in German.
		assertEquals("Willkommen bei BIORES personal", ((TextView) start(StartActivity.class, restart).findViewById(R.id.tv_welcome)).getText().toString());
	}

	/** A user survives the JSON round trip with every field, the contact name and coordinates included. */
	@Test
	public void userJsonRoundTrip() throws Exception {
		// The negative number is one day before the epoch in milliseconds, so the round trip also
		// covers a negative long value.
		User u = new User(7, User.Type.GROUP, "Choir", "", -86400000L, "c@example.org", "Weg", "Europe/Vienna", "Linz", "Graz", "8010", "3", 5L);
		u.setContactStreet("Dom");
		u.setContactName("Ida");
		u.setDescription("Tue");
		u.setLat(47.5f);
		u.setLongitude(15.25f);
		u.setRadius(20f);
		u.setUserText("calm");
		u.setFutureText("tea");
		u.setShowFutureText(true);
		u.setCheckListName((byte) 0, "A");
		String json = u.toJSON().toString();
		// Comparing the JSON text after parsing and serialising again shows any field that the
		// parser drops or changes.
		assertEquals(json, new User(new JSONObject(json)).toJSON().toString());
		assertTrue(json.contains("\"cName\":\"Ida\"") && json.contains("\"long\":15.25"));
		// JSON with no type field gives a null type, the case where the user is asked for one.
		assertNull(new User(new JSONObject("{\"ID\":1,\"firstname\":\"A\",\"lastname\":\"Berg\",\"birthday\":0}")).getType()); // legacy: to be asked
	}

	/** The form checks: type, names, e-mail, date and time shape, a zone for a date, an animal's last name. */
	@Test
	public void formChecks() throws Exception {
		Activity a = offline();
		EditText[] f = new EditText[5];
		int[] ids = {R.id.et_firstname, R.id.et_lastname, R.id.et_email, R.id.et_birth, R.id.et_birthtime};
		for (int i = 0; i < 5; i++)
			f[i] = a.findViewById(ids[i]);
		Spinner tz = a.findViewById(R.id.TimeZoneSpinner);
		RadioGroup type = a.findViewById(R.id.rg_userType);
		// Each row is the type ("h" human, "p" place, null for none ticked yet), five field texts
		// in the order of ids, and the name of the expected string resource; only the first row
		// leaves the type unset.
		String[][] cases = {{null, "Eva", "Kern", "", "", "", "please_select_type"}, {"h", "", "Kern", "", "", "", "please_enter_firstname"},
				{"p", "", "", "", "", "", "please_enter_name"}, {"h", "Eva", "Kern", "eva@", "", "", "please_enter_valid_email"},
				{"h", "Eva", "Kern", "", "1980-3-14", "25:00", "please_enter_valid_birthtime"}, {"h", "Eva", "Kern", "", "", "10:00", "error_birthtime"},
				{"h", "Eva", "", "", "", "", "please_enter_lastname"}, {"h", "Eva", "Kern", "", "14.3.", "", "please_enter_valid_birthday"}};
		for (String[] c : cases) {
			// A null type code leaves the radio group as it is, so the first row runs with no type
			// ticked.
			if (c[0] != null)
				type.check(c[0].equals("h") ? R.id.rb_human : R.id.rb_place);
			for (int i = 0; i < 5; i++)
				f[i].setText(c[i + 1]);
			// The row's resource name is also the failure message, so a failing row names itself.
			assertFalse(c[6], DataUtility.checkUserProperties(a, null, f[0], f[1], f[2], f[3], f[4], tz, type));
			// The expected text is looked up by resource name, so each row's check must end in a
			// toast with exactly that text.
			assertEquals(c[6], a.getString(a.getResources().getIdentifier(c[6], "string", a.getPackageName())), toast());
		}
		// With spinner position 0, a valid date still fails for lack of a zone, so that position
		// counts as no zone chosen.
		tz.setSelection(0);
		f[3].setText("3/14/1980");
		f[4].setText("");
		assertFalse(DataUtility.checkUserProperties(a, null, f[0], f[1], f[2], f[3], f[4], tz, type)); // a date needs a zone
		assertEquals(a.getString(R.string.please_select_tz), toast());
		f[3].setText("");
		// An animal with an empty last name is not rejected by a toast; a dialog asks instead, and
		// the check still returns false until then.
		type.check(R.id.rb_animal);
		f[1].setText("");
		assertFalse(DataUtility.checkUserProperties(a, null, f[0], f[1], f[2], f[3], f[4], tz, type));
		assertEquals(a.getString(R.string.no_lastname), message()); // an animal may go without, after asking
		type.check(R.id.rb_human);
		f[1].setText("Kern");
		// The first name Eva stays from the table, with Kern and no date or time, so every check
		// passes.
		assertTrue(DataUtility.checkUserProperties(a, null, f[0], f[1], f[2], f[3], f[4], tz, type));
	}

	/** A date-only birthday shows no time, east, at and west of UTC. */
	@Test
	public void birthdayWithoutTime() throws Exception {
		// One zone east of UTC, UTC itself and one west, so offsets of both signs are tried.
		for (String zone : new String[]{"Europe/Vienna", "UTC", "America/New_York"}) {
			User u = new User(1, User.Type.HUMAN, "A", "B");
			u.setTZ_ID(zone);
			// Midnight in the user's own zone counts as a date with no time, so the " -- " time
			// separator must be absent.
			u.setBirthday(java.time.LocalDate.of(1960, 5, 1).atStartOfDay(java.time.ZoneId.of(zone)).toInstant().toEpochMilli());
			assertFalse(zone, DataUtility.getFormattedBirthday(u, ctx()).contains(" -- "));
			// One hour later, 3600000 ms, the same date now carries a time and the separator
			// appears.
			u.setBirthday(u.getBirthday() + 3600000L);
			assertTrue(zone, DataUtility.getFormattedBirthday(u, ctx()).contains(" -- "));
		}
	}

	/** Groups are stored after the "other people" slot, a member only once. */
	@Test
	public void groupMembership() throws Exception {
		// Adding member 1 twice then removing it once must leave only member 2, so a duplicate is
		// never stored twice.
		Group g = new Group((short) 3, "Herd");
		g.addMember(1);
		g.addMember(1);
		g.addMember(2);
		g.removeMember(1);
		// Slot 0 is the "other people" slot and is saved as null; the loaded array keeps that null
		// and its length of 2.
		IO_Util.saveGroups(new Group[]{null, g}, ctx());
		Group[] back = IO_Util.loadGroups(ctx());
		assertEquals(2, back.length);
		assertNull(back[0]);
		// Name, one member left, and that member's id 2 at index 0.
		assertEquals("Herd|1|2", back[1].getName() + "|" + back[1].getMemberCount() + "|" + back[1].getMemberID((short) 0));
	}
}
