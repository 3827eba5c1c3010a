package com.belrinex.BioRes;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.belrinex.BioRes.activity.LoginActivity;
import com.belrinex.BioRes.activity.MainActivity;
import com.belrinex.BioRes.activity.ManagementActivity;
import com.belrinex.BioRes.activity.StartActivity;
import com.belrinex.BioRes.activity.WebViewActivity;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** S2, S6, W1, W2: the web pages, the notice page after login and the module booking. */
public class WebTest extends AppTest {

	/** The page a web view shows: a text shipped with the app, or what the server answers for its URL. */
	static String page(WebViewActivity a) throws Exception {
		WebView web = web(a);
		if (shadowOf(web).getLastLoadDataWithBaseURL() != null)
			return shadowOf(web).getLastLoadDataWithBaseURL().data;
		return get(url(a));
	}

	static WebView web(WebViewActivity a) {
		return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	static String url(WebViewActivity a) {
		return shadowOf(web(a)).getLastLoadedUrl();
	}

	static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("UTF-8");
		}
	}

	@Test
	public void s2_textsAndGdprLink() throws Exception {
		StartActivity start = start(StartActivity.class, new Intent());
		click(start, R.id.btn_read_haftung);
		assertTrue(page(next(start, WebViewActivity.class)).contains("<h1>Liability</h1>"));
		click(start, R.id.btn_read_info);
		assertTrue(page(next(start, WebViewActivity.class)).contains("<h1>About the app</h1>"));
		click(start, R.id.btn_read_privacy);
		assertTrue(page(next(start, WebViewActivity.class)).contains("<h1>Privacy</h1>"));

		click(start, R.id.btn_read_dsgvo);
		Intent browser = shadowOf(start).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("https://dejure.org/gesetze/DSGVO/13.html"), browser.getData());
		// no browser on the device: the app's own web view shows the text
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(start, R.id.btn_read_dsgvo);
		assertTrue(page(next(start, WebViewActivity.class)).contains("GDPR"));
	}

	/** S6: the blocking notice page the server sends with the login; leaving it unread goes no further. */
	@Test
	public void s6_blockingNoticePage() throws Exception {
		IO_Util.setHash("b2e1d4c3f5a6b7089900112233445566", RuntimeEnvironment.getApplication()); // an account with new terms
		StartActivity start = start(StartActivity.class, new Intent());
		for (int box : new int[]{R.id.cb_gelesen, R.id.cb_dsgvo, R.id.cb_privacy})
			((CheckBox) start.findViewById(box)).setChecked(true);
		click(start, R.id.btn_agree);
		LoginActivity login = next(start, LoginActivity.class);
		idle();
		ShadowActivity.IntentForResult notice = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(108, notice.requestCode);
		shadowOf(login).getNextStartedActivity();
		WebViewActivity web = start(WebViewActivity.class, notice.intent);
		assertTrue(page(web).contains("New terms"));
		web.finish(); // back
		shadowOf(login).receiveResult(notice.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		assertTrue(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(FS_Utility.fileExists("webview", login));
		DataSingleton.get().setHash(null); // the other tests log in as a new device
	}

	/** W1: the management pages and the booking page of a module that is not booked; leaving the buy page buys nothing. */
	@Test
	public void w1_pagesFromTheirButtons() throws Exception {
		MainActivity main = LogsTest.main();
		ManagementActivity manage = LogsTest.menu(main, R.id.action_manage, ManagementActivity.class);
		for (int id : new int[]{R.id.btn_buyDBs, R.id.btn_explanation, R.id.btn_haftung, R.id.btn_imprint}) {
			click(manage, id);
			WebViewActivity web = next(manage, WebViewActivity.class);
			String name = manage.getResources().getResourceEntryName(id);
			assertTrue(url(web).contains("&sid=" + DataSingleton.get().SID + "&topic=" + name));
			assertTrue(page(web).contains("Information about " + name));
			web.finish(); // back
		}
		assertFalse(Const.dbListChanged);
		click(main, R.id.btn_lightTest);
		assertTrue(page(next(main, WebViewActivity.class)).contains("Information about btn_lightTest"));
	}

	/** W2: a module running out within five days warns once; "extend" opens its booking page. */
	@Test
	public void w2_moduleExpiryWarning() throws Exception {
		MainActivity main = LogsTest.main();
		Modules.orgon.expiration_date = LogsTest.NOW + 3 * 24 * LogsTest.H;
		Modules.orgon.setActivated(true);
		click(main, R.id.btn_orgonTest);
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(alert).getMessage().toString().contains(main.getString(R.string.orgonTest)));
		LogsTest.dialogButton(AlertDialog.BUTTON_POSITIVE);
		WebViewActivity booking = next(main, WebViewActivity.class);
		assertTrue(url(booking).contains("&topic=btn_orgonTest"));
		assertTrue(page(booking).contains("Information about btn_orgonTest"));
		click(main, R.id.btn_orgonTest);
		assertSame(alert, ShadowDialog.getLatestDialog());
	}
}
