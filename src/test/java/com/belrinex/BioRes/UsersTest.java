/*
 * Drives the people-selection, client-list, management, calendar and notes screens the way a user
 * would, checking what each one starts, shows and stores. Each test seeds the user list with
 * people and opens a screen with selection or, for the not-logged-in cases, offline. It then acts
 * through views, context-menu ids, dialogs and prompts. Outcomes are read from started intents,
 * toasts, DataSingleton and the stored users and groups JSON. Paid modules are switched on with
 * paid before the screen is opened. DataSingleton and Config.useGroups are static and shared by
 * all tests, so a test that changes useGroups sets it back.
 */
package com.belrinex.BioRes;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.belrinex.BioRes.model.Config;
import android.widget.GridView;
import android.widget.TextView;
import com.belrinex.BioRes.activity.ManagementActivity;
import com.belrinex.BioRes.activity.SendLogActivity;
import com.belrinex.BioRes.activity.UserNoteActivity;
import android.widget.ExpandableListView;
import android.widget.SearchView;
import android.widget.Spinner;
import com.belrinex.BioRes.activity.ChangeDataActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.TimeZone;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.belrinex.BioRes.activity.MainActivity;
import com.belrinex.BioRes.activity.SelectUserActivity;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.TestType;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** U1-U12: people, groups and management in flavour 20. */
public class UsersTest extends UserScreens {

	/**
	 * Anna has ID 0 and no type field, so choosing her asks for a type first; Ben has ID 1 and
	 * type HUMAN. Both have birthday 0.
	 */
	static final String ANNA = "{\"ID\":0,\"firstname\":\"Anna\",\"lastname\":\"Berg\",\"birthday\":0}";
	static final String BEN = "{\"ID\":1,\"firstname\":\"Ben\",\"lastname\":\"Alt\",\"birthday\":0,\"type\":\"HUMAN\"}";

	/** U1: a stored person is chosen and MainActivity opens for them; an entry without a type asks for one first. */
	@Test
	public void u01_selectPerson() throws Exception {
		// Only Anna, without a type, so the type dialog is sure to appear.
		people("[" + ANNA + "]");
		SelectUserActivity sel = selection();
		ListView list = sel.findViewById(R.id.lv_people);
		// Row 0 is the test object, so the first stored person is row 1.
		list.performItemClick(null, 1, 0);
		// mistake: tapping the hint instead of a type chooses nothing
		assertFalse(find(latestDialog().getWindow().getDecorView(), ListView.class).getAdapter().isEnabled(0)); // and leaves the choice open
		// Row 0 of the type dialog is the disabled hint; clicking it must start nothing.
		find(latestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
		assertNull(shadowOf(sel).getNextStartedActivity());
		list.performItemClick(null, 1, 0);
		// Row 1 of the type dialog picks the type that is then found stored as HUMAN, and the
		// chosen person opens.
		find(latestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 1, 0);
		assertEquals(MainActivity.class.getName(), shadowOf(sel).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Anna", DataSingleton.get().currentUser.getFirstname());
		// The chosen type is written back into the stored entry, so the next selection does not
		// ask again.
		assertEquals("HUMAN", stored("users").getJSONObject(0).getString("type"));
	}

	/** U2: the test object heads the list and opens MainActivity as user -1; it can't be deleted. */
	@Test
	public void u02_testObject() throws Exception {
		people("[" + BEN + "]");
		SelectUserActivity sel = selection();
		ListView list = sel.findViewById(R.id.lv_people);
		// The test object's label is the first text of row 0, ahead of every stored person.
		assertEquals(sel.getString(R.string.test_object), texts(list.getChildAt(0)).get(0));
		// mistake: a long press on the test object offers nothing
		AlertDialog before = dialog();
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
		assertEquals(before, dialog());
		// Id -1 is the test object's user id, which DataSingleton then holds.
		list.performItemClick(null, 0, -1);
		assertEquals(MainActivity.class.getName(), shadowOf(sel).getNextStartedActivity().getComponent().getClassName());
		assertEquals(-1, DataSingleton.get().currentUser.getID());
		assertEquals(User.Type.OBJECT, DataSingleton.get().currentUser.getType());
	}

	/** U5: a long press deletes a person with the log, files, sounds and PDFs; the last one stays. */
	@Test
	public void u05_deletePerson() throws Exception {
		// Anna is given a type so no prompt gets in the way; two people plus the test object make
		// three rows.
		people("[" + ANNA.replace("}", ",\"type\":\"HUMAN\"}") + "," + BEN + "]");
		// A log file for ID 1, which the delete must remove along with Ben.
		FS_Utility.filePutContentExternal("[]", IO_Util.generateLogFilename(1), false, ctx());
		// The per-user folder, sound folder and PDF folder of ID 1 each get a file, so deleting
		// must remove folders that are not empty.
		File[] dirs = {new File(FS_Utility.getExternalDir(ctx()), "1"), FS_Utility.getSoundDir(ctx(), 1), IO_Util.getPDFDir(1, ctx())};
		for (File d : dirs)
			assertTrue((d.mkdirs() || d.isDirectory()) && new File(d, "x").createNewFile());
		SelectUserActivity sel = selection();
		ListView list = sel.findViewById(R.id.lv_people);
		assertEquals(3, list.getCount());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, list.getItemIdAtPosition(1)); // Ben Alt sorts first
		answer(DialogInterface.BUTTON_POSITIVE);
		// Two rows remain: the test object and Anna.
		assertEquals(2, list.getCount());
		assertEquals(1, stored("users").length());
		assertFalse(FS_Utility.fileExistsExternal(IO_Util.generateLogFilename(1), ctx()));
		for (File d : dirs)
			assertFalse(d.getPath(), d.exists());
		// mistake: the last person can't be deleted
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, list.getItemIdAtPosition(1));
		assertEquals(sel.getString(R.string.error_last_user), toast());
		assertEquals(1, stored("users").length());
	}

	/** U3: a person, a place (coordinates from the "here" button) and a group are created with every field of the form. */
	@Test
	public void u03_createPeople() throws Exception {
		// Creating people from this screen needs the client-management module.
		paid(Modules.clientManagement);
		people("[]");
		SelectUserActivity med = selection();
		click(med, R.id.rb_human);
		// The first name is left empty so the first press of the button fails; values follow the
		// field order of form.
		form(med, "", "Kern", "eva@kern.example", "3/14/1980", "14:30", "Graz", "Ringstr.", "5", "8010", "Graz");
		Spinner tz = med.findViewById(R.id.TimeZoneSpinner);
		// The search starts at entry 1, so entry 0 is never selected; entries are TimeZone objects
		// matched by ID.
		for (int i = 1; i < tz.getCount(); i++)
			if (((TimeZone) tz.getItemAtPosition(i)).getID().equals("Europe/Berlin"))
				tz.setSelection(i);
		click(med, R.id.btn_newPerson); // mistake: no first name
		assertEquals(med.getString(R.string.please_enter_firstname), toast());
		type(med, R.id.et_firstname, "Eva");
		click(med, R.id.btn_newPerson);
		// A valid person starts MainActivity, but the same activity is used for the place and
		// group that follow.
		assertEquals(MainActivity.class.getName(), shadowOf(med).getNextStartedActivity().getComponent().getClassName());

		click(med, R.id.rb_place);
		// A place's name goes into the first-name field; null entries leave that field as it is.
		form(med, "Garden", null, null, null, null, null, "Feldweg", "1", "8020", "Graz");
		type(med, R.id.et_radius, "20");
		// Permission and an enabled GPS provider are set before pressing the button, and the fix
		// is simulated after it, so the request the button makes receives it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) med.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		click(med, R.id.btn_here);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(47.5);
		here.setLongitude(15.25);
		here.setAccuracy(12);
		shadowOf(lm).simulateLocation(here);
		// Runs the pending main-looper work so the simulated fix reaches the form before saving.
		idle();
		click(med, R.id.btn_newPerson);

		click(med, R.id.rb_group);
		form(med, "Choir", null, "choir@example.org", null, null, null, "Domgasse", "2", "8010", "Graz");
		type(med, R.id.et_contactName, "Ida");
		type(med, R.id.et_description, "Tuesdays");
		click(med, R.id.btn_newPerson);

		JSONArray users = stored("users");
		// The users are stored in the order they were created: person, place, group.
		JSONObject eva = users.getJSONObject(0), garden = users.getJSONObject(1), choir = users.getJSONObject(2);
		// Date and time are read as month/day/year and hours:minutes in the chosen zone; Berlin
		// was UTC+1 on that day, so this is 13:30 UTC on 14 March 1980.
		assertEquals(ZonedDateTime.of(1980, 3, 14, 14, 30, 0, 0, ZoneId.of("Europe/Berlin")).toInstant().toEpochMilli(), eva.getLong("birthday"));
		assertEquals("HUMAN|Kern|eva@kern.example|Europe/Berlin|Graz|Ringstr.|5|8010|Graz", join(eva, "type", "lastname", "email", "tz", "bplace", "address", "house", "zip", "city"));
		// Latitude and longitude are those of the simulated fix; the radius is the typed 20.
		assertEquals("PLACE|47.5|15.25|20|Feldweg", join(garden, "type", "lat", "long", "radius", "address"));
		// A group's address and contact name go to the c-prefixed keys, and its description goes
		// to descr.
		assertEquals("GROUP|choir@example.org|Domgasse|2|8010|Graz|Ida|Tuesdays", join(choir, "type", "email", "cStreet", "cHouse", "cZip", "cCity", "cName", "descr"));
	}

	/**
	 * Types v[i] into the i-th of the ten fields; null skips a field, and v needs at least ten
	 * entries or indexing fails.
	 */
	static void form(SelectUserActivity a, String... v) {
		int[] ids = {R.id.et_firstname, R.id.et_lastname, R.id.et_email, R.id.et_birth, R.id.et_birthtime, R.id.et_birthplace, R.id.et_address, R.id.et_house, R.id.et_zip, R.id.et_city};
		for (int i = 0; i < ids.length; i++)
			if (v[i] != null)
				type(a, ids[i], v[i]);
	}

	/**
	 * Joins the keys' values with "|"; optString turns a missing key into an empty string, so the
	 * expected text still lines up.
	 */
	static String join(JSONObject o, String... keys) {
		StringBuilder b = new StringBuilder();
		for (String k : keys)
			b.append(b.length() > 0 ? "|" : "").append(o.optString(k));
		return b.toString();
	}

	/** U4: a client is edited from the client list; the notes, start text and list names stay. */
	@Test
	public void u04_editPerson() throws Exception {
		paid(Modules.clientManagement);
		// Ben gets notes, a start text, the show flag and a list name, and all of these must
		// survive the edit.
		people("[" + BEN.replace("}", ",\"anam\":\"calm\",\"next\":\"tea\",\"show\":true,\"lists\":[\"A\"]}") + "]");
		SelectUserActivity med = selection();
		// Menu item -2 on the first child of group 0 starts the edit screen for a result; its
		// intent is then run by hand.
		context(med, -2, new ExpandableListView.ExpandableListContextMenuInfo(null, ExpandableListView.getPackedPositionForChild(0, 0), 1));
		Intent edit = shadowOf(med).getNextStartedActivityForResult().intent;
		ChangeDataActivity change = start(ChangeDataActivity.class, edit);
		type(change, R.id.et_lastname, "Altmann");
		type(change, R.id.et_birth, "14 March"); // mistake: a birth date in the wrong form
		click(change, R.id.btn_newPerson);
		assertEquals(change.getString(R.string.please_enter_valid_birthday), toast());
		type(change, R.id.et_birth, "3/14/1981");
		click(change, R.id.btn_newPerson);
		assertEquals(change.getString(R.string.users_success), toast());
		// Hands the edit's result back as the system would, so the selection screen reloads its
		// list.
		shadowOf(med).receiveResult(edit, Activity.RESULT_OK, edit);
		idle();
		ExpandableListView list = med.findViewById(R.id.elv_people);
		assertEquals("Altmann", ((User) list.getExpandableListAdapter().getChild(0, 0)).getLastname());
		// Only the last name changed; the lists value comes back as its JSON array text.
		assertEquals("Altmann|calm|tea|true|[\"A\"]", join(stored("users").getJSONObject(0), "lastname", "anam", "next", "show", "lists"));
		// The stored users are replaced by one entry of type OBJECT with ID 5.
		people("[{\"ID\":5,\"firstname\":\"Test\",\"lastname\":\"object\",\"birthday\":0,\"type\":\"OBJECT\"}]"); // a stored object opens too
		// The edit screen stays open for a stored object instead of finishing at once.
		assertFalse(start(ChangeDataActivity.class, new Intent().putExtra("ID", 5)).isFinishing());
	}

	/** U6: the search narrows the client list by name or e-mail. */
	@Test
	public void u06_searchClients() throws Exception {
		paid(Modules.clientManagement);
		people("[" + ANNA + "," + BEN + "]");
		SelectUserActivity med = selection();
		SearchView search = med.findViewById(R.id.et_search);
		// The adapter is fetched once; the counts below are read from that same adapter after each
		// query.
		ExpandableListAdapter groups = ((ExpandableListView) med.findViewById(R.id.elv_people)).getExpandableListAdapter();
		assertEquals(2, groups.getChildrenCount(0));
		// "ALT" in capitals still matches Ben Alt, so the match ignores case; Anna Berg contains
		// no "alt".
		search.setQuery("ALT", false);
		idle();
		assertEquals(1, groups.getChildrenCount(0));
		assertEquals("Ben", ((User) groups.getChild(0, 0)).getFirstname());
		search.setQuery("zz", false); // mistake: nobody matches
		idle();
		assertEquals(0, groups.getChildrenCount(0));
	}

	/** U7: a group made with three numbered clients, renamed, a client moved out, the group deleted. */
	@Test
	public void u07_groups() throws Exception {
		paid(Modules.clientManagement);
		people("[" + BEN + "]");
		SelectUserActivity med = selection();
		click(med, R.id.btn_add_group);
		// A name of one space counts as no name.
		prompt(" "); // mistake: no name
		assertEquals(med.getString(R.string.please_enter_name), toast());
		click(med, R.id.btn_add_group);
		prompt("Herd");
		// After a valid name, the positive answer leads on to the prompt for an amount.
		answer(DialogInterface.BUTTON_POSITIVE);
		prompt(""); // mistake: no amount
		assertEquals(med.getString(R.string.neg_amount), toast());
		click(med, R.id.btn_add_group);
		prompt("Herd");
		answer(DialogInterface.BUTTON_POSITIVE);
		// Three clients based on the name Cow are created with IDs 2, 3 and 4, after Ben's 1.
		prompt("3");
		prompt("Cow");
		assertEquals("[2,3,4]", stored("groups").getJSONObject(0).getJSONArray("members").toString());
		// Index 3 is the third new client, ID 4, named Cow #3; numbering counts members from 1,
		// not IDs.
		assertEquals("Cow #3", stored("users").getJSONObject(3).getString("firstname") + " " + stored("users").getJSONObject(3).getString("lastname"));
		// Group position 0 is "other people", so the new group is at position 1; menu item -3
		// renames it.
		context(med, -3, new ExpandableListView.ExpandableListContextMenuInfo(null, ExpandableListView.getPackedPositionForGroup(1), 0));
		prompt("Stable");
		assertEquals("Stable", stored("groups").getJSONObject(0).getString("name"));
		// Menu item -5 on the group's first child, ID 2, opens the move dialog.
		context(med, -5, new ExpandableListView.ExpandableListContextMenuInfo(null, ExpandableListView.getPackedPositionForChild(1, 0), 2));
		dialog().getListView().performItemClick(null, 0, 0); // to "other people"
		idle();
		assertEquals("[3,4]", stored("groups").getJSONObject(0).getJSONArray("members").toString());
		ExpandableListAdapter groups = ((ExpandableListView) med.findViewById(R.id.elv_people)).getExpandableListAdapter();
		// "Other people" now holds Ben and client 2.
		assertEquals(2, groups.getChildrenCount(0));
		// Config is static, so the flag is set back to true before the grouped screen is used
		// again.
		Config.useGroups = false; // the plain list offers no move to a group
		SelectUserActivity plain = offline();
		// A real menu built from the platform's internal builder, so the items created can be
		// looked up by id.
		ContextMenu menu = new ContextMenuBuilder(ctx());
		plain.onCreateContextMenu(menu, plain.findViewById(R.id.lv_people), new AdapterView.AdapterContextMenuInfo(null, 1, 1));
		assertTrue(menu.findItem(-4) != null && menu.findItem(-5) == null);
		Config.useGroups = true;
		// Menu item -4 on the group, once confirmed, deletes it; its members 3 and 4 return to
		// "other people", which then holds four.
		context(med, -4, new ExpandableListView.ExpandableListContextMenuInfo(null, ExpandableListView.getPackedPositionForGroup(1), 0));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, stored("groups").length());
		assertEquals(4, groups.getChildrenCount(0));
	}

	/** U10: the people and groups files are exported to the app's external folder, with the module only. */
	@Test
	public void u10_export() throws Exception {
		// Opened before paid, so the export button must be hidden.
		ManagementActivity manage = start(ManagementActivity.class, new Intent());
		assertFalse(manage.findViewById(R.id.btn_user_export).isShown()); // not paid: not offered
		paid(Modules.userExport);
		// A groups file with one group so the export has both files to write.
		FS_Utility.filePutContent("[{\"ID\":0,\"name\":\"Herd\",\"lastBatch\":-1,\"members\":[1]}]", "groups", ctx());
		people("[" + BEN + "]");
		manage = management(selection());
		click(manage, R.id.btn_user_export);
		assertEquals(manage.getString(R.string.job_done), toast());
		assertEquals("Ben", new JSONArray(FS_Utility.fileGetContentExternal("users.json", ctx())).getJSONObject(0).getString("firstname"));
		assertEquals("Herd", new JSONArray(FS_Utility.fileGetContentExternal("groups.json", ctx())).getJSONObject(0).getString("name"));
	}

	/**
	 * Opens management from the options menu of from and returns the ManagementActivity that this
	 * started.
	 */
	static ManagementActivity management(Activity from) {
		shadowOf(from).clickMenuItem(R.id.action_manage);
		return next(from, ManagementActivity.class);
	}

	/** U11: the send-schedule calendar shows the free minutes per night and who is booked on a day. */
	@Test
	public void u11_calendar() throws Exception {
		// The calendar needs both client management and sending.
		paid(Modules.clientManagement, Modules.send);
		people("[" + BEN + "]");
		ManagementActivity manage = management(selection());
		click(manage, R.id.btn_open_cal);
		Activity log = next(manage, SendLogActivity.class);
		idle();
		GridView cal = log.findViewById(R.id.cal);
		AlertDialog before = dialog();
		// The first seven cells are weekday headings, so cell 2 is a heading and cell 7 is the
		// first day.
		cal.performItemClick(null, 2, 0); // mistake: a weekday heading is no day
		assertEquals(before, dialog());
		cal.performItemClick(null, 7, 0);
		assertEquals(log.getString(R.string.no_user_at_date), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		// Some cell of the grid shows 600 free minutes, since nobody is booked.
		assertTrue(texts(cal).contains("600 min " + log.getString(R.string.free)));
	}

	/** U12: a user's notes and the "next time" text are edited and kept; leaving unsaved asks first. */
	@Test
	public void u12_notes() throws Exception {
		people("[" + BEN + "]");
		SelectUserActivity sel = selection();
		((ListView) sel.findViewById(R.id.lv_people)).performItemClick(null, 1, 1);
		Activity main = next(sel, MainActivity.class);
		shadowOf(main).clickMenuItem(R.id.action_user_note);
		Activity note = next(main, UserNoteActivity.class);
		// The first press switches to editing; the second press saves.
		click(note, R.id.btn_edit_save);
		type(note, R.id.et_user_note, "calm");
		type(note, R.id.et_future_note, "tea next time");
		click(note, R.id.cb_show_front);
		note.onBackPressed(); // mistake: leaving while editing
		assertEquals(note.getString(R.string.error_unsaved_changes), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		// The neutral answer keeps the user on the page with the edits.
		answer(DialogInterface.BUTTON_NEUTRAL);
		assertFalse(note.isFinishing());
		click(note, R.id.btn_edit_save);
		// The notes, the next-time text and the ticked show flag are stored on Ben.
		assertEquals("calm|tea next time|true", join(stored("users").getJSONObject(0), "anam", "next", "show"));
	}

	/** U8: a batch test of one client, then of a whole group member after member, each from the first test on. */
	@Test
	public void u08_batchTest() throws Exception {
		paid(Modules.clientManagement, Modules.batchTest);
		people("[" + ANNA.replace("}", ",\"type\":\"HUMAN\"}") + "," + BEN + "]");
		FS_Utility.filePutContent("[{\"ID\":0,\"name\":\"Herd\",\"lastBatch\":-1,\"members\":[0,1]}]", "groups", ctx());
		// Group position 1 is Herd, after "other people" at 0.
		ExpandableListView.ExpandableListContextMenuInfo herd = new ExpandableListView.ExpandableListContextMenuInfo(null, ExpandableListView.getPackedPositionForGroup(1), 0);
		SelectUserActivity med = offline();
		context(med, -1, herd); // mistake: working offline, not logged in
		assertEquals(med.getString(R.string.please_login), toast());
		med = selection();
		// The first child of Herd is the user with ID 1.
		context(med, -1, new ExpandableListView.ExpandableListContextMenuInfo(null, ExpandableListView.getPackedPositionForChild(1, 0), 1));
		dialog().getListView().performItemClick(null, 0, 0);
		Intent test = shadowOf(med).getNextStartedActivityForResult().intent;
		// A single client's batch is still started with test type GROUP.
		assertEquals(TestType.GROUP, test.getSerializableExtra("test_type"));
		assertEquals(1, DataSingleton.get().currentUser.getID());
		// Result code -4 ends the batch, and currentBatch is reset to -1.
		shadowOf(med).receiveResult(test, -4, test); // the test ended
		assertEquals(-1, DataSingleton.get().currentBatch);

		context(med, -1, herd);
		// Two tests per member and two members give four runs.
		dialog().getListView().performItemClick(null, 0, 0); // "Basic check": two DBs
		// Members run in group order, 0 then 1, and each member runs tests 0 and 1 before the next
		// member starts.
		int[] members = {0, 0, 1, 1}, tests = {0, 1, 0, 1};
		for (int i = 0; i < 4; i++) {
			test = shadowOf(med).getNextStartedActivityForResult().intent;
			assertEquals(members[i], DataSingleton.get().currentUser.getID());
			assertEquals(tests[i], test.getShortExtra("testIndex", (short) -1));
			// Each OK result makes the screen start the next run, which the following pass of the
			// loop reads.
			shadowOf(med).receiveResult(test, Activity.RESULT_OK, test);
		}
		// After the last run no group is current.
		assertNull(DataSingleton.get().currentGroup);
	}

	/** U9: clients and their logs are backed up to the server (on mobile data after asking). */
	@Test
	public void u09_sync() throws Exception {
		paid(Modules.synchronization);
		people("[" + BEN + "]");
		FS_Utility.filePutContentExternal("[]", IO_Util.generateLogFilename(1), false, ctx());
		File dir = new File(FS_Utility.getExternalDir(ctx()), "1");
		// mkdirs must create the folder fresh here, and the photo gives the sync a file inside it.
		assertTrue(dir.mkdirs() && new File(dir, "photo.jpg").createNewFile());
		ManagementActivity manage = management(offline());
		click(manage, R.id.btn_sync); // mistake: working offline, not logged in
		assertEquals(manage.getString(R.string.please_login), toast());
		manage = management(selection());
		click(manage, R.id.btn_sync);
		// The positive answer to the mobile-data question lets the upload go ahead.
		answer(DialogInterface.BUTTON_POSITIVE); // on mobile data: go on anyway
		idle();
		assertEquals(manage.getString(R.string.users_success), toast());
		JSONObject ben = null;
		// Accounts are scanned for one holding key "1"; if several do, the last one found wins.
		for (JSONObject account : backend.synced.values())
			ben = account.optJSONObject("1") != null ? account.getJSONObject("1") : ben;
		assertEquals("Ben", ben.getJSONObject("data").getString("firstname"));
		// The uploaded file list names the log written above.
		assertTrue(ben.getJSONArray("files").toString().contains("1_test.json"));
	}
}
