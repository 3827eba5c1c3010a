package com.belrinex.BioRes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrinex.BioRes.activity.SelectUserActivity;
import com.belrinex.BioRes.activity.SelectUserMed;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Module;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.Mockup;
import com.belrinex.BioRes.utils.Modules;
import com.belrinex.BioRes.utils.NetworkUtility;

import org.json.JSONArray;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Helpers of the tests of people, groups, management and settings. */
public abstract class UserScreens extends AppTest {

	private static Integer maxUsers;

	/** Each test starts logged out, with no person chosen and no module paid. */
	@Before
	public void fresh() {
		DataSingleton.get().SID = "";
		DataSingleton.get().currentUser = null;
		DataSingleton.get().currentBatch = -1;
		NetworkUtility.onlyWLAN = false;
		paid();
	}

	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/** Sets just these modules paid, as only the tests may. */
	static void paid(Module... mods) {
		if (maxUsers == null)
			maxUsers = App.MAX_USERS;
		App.MAX_USERS = maxUsers;
		for (int i = 0; i < Modules.getModules().length; i++) {
			Module m = Modules.getModules()[i];
			if (m != null) {
				boolean on = Arrays.asList(mods).contains(m);
				Mockup.overrideModules[i] = on ? Boolean.TRUE : null; // kept through the login's module list
				m.expiration_date = on ? 0 : 3; // a flat rate, or a date long past
				m.setActivated(on);
			}
		}
	}

	/** The people an earlier session stored. */
	static void people(String json) throws Exception {
		FS_Utility.filePutContent(json, "users", ctx());
	}

	static JSONArray stored(String file) throws Exception {
		return new JSONArray(FS_Utility.fileGetContent(file, ctx(), true));
	}

	/** The user selection the login from the launcher leads to (SelectUserMed with client management). */
	static SelectUserActivity selection() throws Exception {
		return (SelectUserActivity) login();
	}

	/** The user selection when working offline: the login goes straight on to it. */
	static SelectUserActivity offline() {
		Class<? extends SelectUserActivity> cls = Modules.clientManagement.isActivated() ? SelectUserMed.class : SelectUserActivity.class;
		SelectUserActivity a = start(cls, new Intent());
		idle();
		return a;
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void answer(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	/** Types the answer into the latest prompt and presses OK. */
	static void prompt(String text) {
		find(dialog().getWindow().getDecorView(), EditText.class).setText(text);
		answer(AlertDialog.BUTTON_POSITIVE);
	}

	static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), cls);
				if (t != null)
					return t;
			}
		return null;
	}

	static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Picks an item of a row's context menu. */
	static void context(Activity a, int item, final ContextMenu.ContextMenuInfo info) {
		a.onContextItemSelected(new RoboMenuItem(item) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		idle();
	}
}
