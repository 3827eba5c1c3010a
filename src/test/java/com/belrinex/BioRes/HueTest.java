/*
 * Drives the bridge setup screen under Robolectric, starting each test from `reset`, which marks
 * the hue module as paid and active, clears known bridges, marks the configuration as not loaded,
 * sets a current user and drops the SDK singleton. `openHue` reaches `HueConfigActivity` through
 * the management screen. `tapBridge` picks the first listed bridge, and `paired` chains both with
 * a link-button press on the shared `bridge` object. The tests then check discovery, push-link
 * pairing and its reuse after a restart, renaming, lamp search, and switching and dimming a lamp.
 */
package com.belrinex.BioRes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.belrinex.BioRes.activity.HueConfigActivity;
import com.belrinex.BioRes.activity.MainActivity;
import com.belrinex.BioRes.activity.ManagementActivity;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.Modules;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHLight;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** H1-H5: the Hue bridge screen (Management -> HueConfigActivity) against the bridge stand-in. */
public class HueTest extends AppTest {

	@Before
	public void freshProcess() throws Exception {
		reset();
	}

	/** A fresh process with the hue module paid (set by the test only) and a person chosen. */
	static void reset() throws Exception {
		// Expiry in seconds, one year ahead (365 × 86400 = 31,536,000 s); `openHue` asserts the
		// Hue button is visible with this setting.
		Modules.hue.expiration_date = System.currentTimeMillis() / 1000 + 365 * 86400;
		Modules.hue.setActivated(true);
		Modules.hue.bridges.clear();
		// Cleared together with the list, so no earlier test's bridge or selection carries over.
		Modules.hue.selected_bridge = -1;
		Config.configLoaded = false;
		DataSingleton.get().currentUser = new User(1, User.Type.HUMAN, "Anna", "Test");
		// `instance` is a static field, so the object passed to `set` is null; nulling it discards
		// SDK state left by an earlier test.
		Field sdk = PHHueSDK.class.getDeclaredField("instance");
		sdk.setAccessible(true);
		sdk.set(null, null);
	}

	static HueConfigActivity openHue() {
		ManagementActivity m = start(ManagementActivity.class, new Intent());
		// Guards that `reset` took effect before the button is clicked.
		assertEquals(View.VISIBLE, m.findViewById(R.id.btn_conf_hue).getVisibility());
		click(m, R.id.btn_conf_hue);
		HueConfigActivity hue = next(m, HueConfigActivity.class);
		// Runs queued work so discovery results reach the bridge list before callers read it.
		idle();
		return hue;
	}

	static void tapBridge(HueConfigActivity hue) {
		ListView list = hue.findViewById(R.id.lv_bridges);
		// Only one bridge is expected, so row 0 is it.
		shadowOf(list).performItemClick(0);
		idle();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Pairs the bridge by push-link, as H2 does. */
	static HueConfigActivity paired() {
		HueConfigActivity hue = openHue();
		tapBridge(hue);
		bridge.pressLinkButton();
		// The link button is pressed before OK here, so the first attempt already pairs.
		dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		// The bridge panel becomes visible only once pairing has completed.
		assertEquals(View.VISIBLE, hue.findViewById(R.id.ll_bridge).getVisibility());
		return hue;
	}

	static String row(HueConfigActivity hue) {
		ListView list = hue.findViewById(R.id.lv_bridges);
		return texts(list).get(0);
	}

	@Test
	public void h1FindsTheBridge() {
		HueConfigActivity hue = openHue();
		// A bridge that was found but not yet paired is listed as its position and address, and
		// Hue is not ready.
		assertEquals("1 " + bridge.address(), row(hue));
		assertTrue(Modules.hue.bridges.get(0).found);
		assertFalse(Modules.hue.isHueReady());

		// the light test asks "lamp or display" while no bridge is set up; "lamp" leads here too
		MainActivity main = start(MainActivity.class, new Intent());
		click(main, R.id.btn_lightTest);
		// The positive button chooses the lamp; with Hue not ready this shows a toast and opens
		// the bridge screen.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(main.getString(R.string.hue_not_ready), ShadowToast.getTextOfLatestToast());
		assertEquals("1 " + bridge.address(), row(next(main, HueConfigActivity.class)));
	}

	@Test
	public void h2PairsByPushLinkAndKeepsTheBridge() throws Exception {
		HueConfigActivity hue = openHue();
		tapBridge(hue);
		AlertDialog press = dialog();
		assertEquals(hue.getString(R.string.please_press_link_button), shadowOf(press).getMessage());
		// OK before the link button is pressed: the SDK keeps asking the bridge
		press.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals("1 " + bridge.address(), row(hue));
		bridge.pressLinkButton();
		idle();
		// Once paired, the row shows the bridge name marked as selected, and the address is stored
		// in file `bridge`.
		assertEquals("1 " + bridge.name() + " " + hue.getString(R.string.selected), row(hue));
		assertEquals(bridge.address(), FS_Utility.fileGetContent("bridge", hue, true).trim());

		// after a restart the stored user name connects at once, without the link button
		reset();
		hue = openHue();
		assertEquals(32, Modules.hue.bridges.get(0).username.length());
		tapBridge(hue);
		assertEquals("1 " + bridge.name() + " " + hue.getString(R.string.selected), row(hue));
	}

	@Test
	public void h3RenamesTheBridge() throws Exception {
		HueConfigActivity hue = paired();
		String old = bridge.name();
		click(hue, R.id.btn_changeName);
		((EditText) shadowOf(dialog()).getView()).setText("Kitchen");
		// The negative button cancels, so the bridge keeps its old name.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(old, bridge.name());

		click(hue, R.id.btn_changeName);
		((EditText) shadowOf(dialog()).getView()).setText("Kitchen");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Kitchen", bridge.name());
		// The accepted name is both sent to the bridge and written to the JSON in file `hue`.
		assertTrue(FS_Utility.fileGetContent("hue", hue, true).contains("\"name\":\"Kitchen\""));
	}

	@Test
	public void h4SearchesNewLamps() {
		HueConfigActivity hue = paired();
		click(hue, R.id.btn_searchLamps);
		idle();
		// A second idle pass also runs work posted during the first, before the toast is read.
		idle();
		assertEquals(hue.getString(R.string.search_complete), ShadowToast.getTextOfLatestToast());
		List<PHLight> lamps = PHHueSDK.getInstance().getSelectedBridge().getResourceCache().getAllLights();
		// The search adds a fourth lamp; its name is checked at index 3.
		assertEquals(4, lamps.size());
		assertEquals("Hue lightstrip", lamps.get(3).getName());

		// without a network the search is refused
		shadowOf((ConnectivityManager) hue.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(hue, R.id.btn_searchLamps);
		assertEquals(hue.getString(R.string.connect_to_internet), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void h5SwitchesAndDimsALampThenAllOff() throws Exception {
		HueConfigActivity hue = paired();
		click(hue, R.id.btn_showLamps);
		ListView lamps = (ListView) shadowOf(dialog()).getView();
		// Rows exist only after `populateItems`; the first reads as off, followed by its name.
		shadowOf(lamps).populateItems();
		assertEquals(hue.getString(R.string.off) + ": Hue color lamp 1 - Philips", texts(lamps.getChildAt(0)).get(0));
		shadowOf(lamps).performItemClick(0);
		View panel = shadowOf(dialog()).getView();
		panel.findViewById(R.id.tb_light).performClick();
		idle();
		assertTrue(bridge.light(1).getJSONObject("state").getBoolean("on"));
		SeekBar dim = panel.findViewById(R.id.sb_brightness);
		// `setProgress` does not end a touch, so `onStopTrackingTouch` is called by hand; only
		// then is brightness 40 sent.
		dim.setProgress(40);
		shadowOf(dim).getOnSeekBarChangeListener().onStopTrackingTouch(dim);
		idle();
		assertEquals(40, bridge.light(1).getJSONObject("state").getInt("bri"));

		// Switching off all lamps also turns off lamp 1, which was just switched on.
		click(hue, R.id.btn_switchOffLamps);
		idle();
		assertFalse(bridge.light(1).getJSONObject("state").getBoolean("on"));
	}
}
