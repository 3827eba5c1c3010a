package com.belrinex.BioRes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belrinex.BioRes.activity.CheckListActivity;
import com.belrinex.BioRes.activity.LoginActivity;
import com.belrinex.BioRes.activity.MainActivity;
import com.belrinex.BioRes.activity.ManagementActivity;
import com.belrinex.BioRes.activity.SelectUserActivity;
import com.belrinex.BioRes.activity.SendActivity;
import com.belrinex.BioRes.activity.SendConfigActivity;
import com.belrinex.BioRes.activity.StartActivity;
import com.belrinex.BioRes.activity.WebViewActivity;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;

import org.json.JSONArray;
import org.json.JSONObject;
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

	/** Follows a link of the page as the web view does: the app's client takes it, or the view loads it. */
	static void follow(WebViewActivity a, String label) throws Exception {
		String href = page(a).replaceAll("(?s).*<a href=\"([^\"]*)\">" + label + "</a>.*", "$1");
		if (!shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), href))
			web(a).loadUrl(href);
	}

	/** Logs in from the launcher as the device of the given account; the login screen, which has asked for the notice page. */
	static LoginActivity loginAs(String hash) throws Exception {
		IO_Util.setHash(hash, RuntimeEnvironment.getApplication());
		return loginScreen();
	}

	/** The page the activity started for a result, run; its result is handed back as the system does. */
	static WebViewActivity pageFor(Activity from, int requestCode) {
		ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(requestCode, asked.requestCode);
		shadowOf(from).getNextStartedActivity();
		return start(WebViewActivity.class, asked.intent);
	}

	static void back(Activity from, WebViewActivity web) {
		if (!web.isFinishing())
			web.finish(); // back key
		shadowOf(from).receiveResult(web.getIntent(), shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		idle();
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

	/** S6: the blocking notice page the server sends with the login; left unread it goes no further, accepted the login goes on. */
	@Test
	public void s6_blockingNoticePage() throws Exception {
		LoginActivity login = loginAs("b2e1d4c3f5a6b7089900112233445566"); // an account with new terms
		WebViewActivity web = pageFor(login, 108);
		assertTrue(page(web).contains("New terms"));
		back(login, web);
		assertTrue(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(FS_Utility.fileExists("webview", login));

		login = loginAs("b2e1d4c3f5a6b7089900112233445566"); // the next start asks again
		web = pageFor(login, 108);
		follow(web, "Accept");
		follow(web, "Continue");
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		back(login, web);
		next(login, SelectUserActivity.class);
		assertFalse(FS_Utility.fileExists("webview", login));
		DataSingleton.get().setHash(null); // the other tests log in as a new device
	}

	/** S6: a notice page that does not block: the login goes on whatever the page returns. */
	@Test
	public void s6_nonBlockingNoticePage() throws Exception {
		LoginActivity login = loginAs("e5b4a7f6c8d9e0a1b2c3d4e5f6071829");
		WebViewActivity web = pageFor(login, 108);
		assertTrue(page(web).contains("Information about tips"));
		back(login, web);
		next(login, SelectUserActivity.class);
		assertFalse(FS_Utility.fileExists("webview", login));
		DataSingleton.get().setHash(null);
	}

	/** W1: the management pages, the buy page ("Buy" makes the DB list load again) and the booking page of a module not booked. */
	@Test
	public void w1_pagesFromTheirButtons() throws Exception {
		MainActivity main = LogsTest.main();
		ManagementActivity manage = LogsTest.menu(main, R.id.action_manage, ManagementActivity.class);
		for (int id : new int[]{R.id.btn_explanation, R.id.btn_haftung, R.id.btn_imprint}) {
			click(manage, id);
			WebViewActivity web = next(manage, WebViewActivity.class);
			String name = manage.getResources().getResourceEntryName(id);
			assertTrue(url(web).contains("&sid=" + DataSingleton.get().SID + "&topic=" + name));
			assertTrue(page(web).contains("Information about " + name));
			web.finish(); // back
		}
		click(manage, R.id.btn_buyDBs);
		WebViewActivity buy = next(manage, WebViewActivity.class);
		assertTrue(page(buy).contains("<li>Vitamins</li>"));
		assertFalse(Const.dbListChanged);
		follow(buy, "Buy");
		assertTrue(buy.isFinishing());
		assertTrue(Const.dbListChanged);
		click(main, R.id.btn_lightTest);
		assertTrue(page(next(main, WebViewActivity.class)).contains("Module hue: not booked"));
	}

	/** W1: an entry that needs the account's permission opens the denied-permission page of task 9; allowed there, the send is retried and goes ahead. */
	@Test
	public void w1_deniedSendPermission() throws Exception {
		JSONObject iron = new JSONObject().put("dbID", 1004).put("itemID", 100403).put("title", "Iron").put("txt", "Iron").put("sub", "Minerals")
				.put("descr", "For the blood.").put("src", "BioRes Minerals").put("URL", "").put("send", true).put("potence", true).put("potenz", "")
				.put("img", false);
		FS_Utility.filePutContent(new JSONArray().put(iron).toString(), LogsTest.EVA + "_checklist", RuntimeEnvironment.getApplication());
		MainActivity main = LogsTest.main();
		Config.skipSendExplanation = true; // read before
		click(main, R.id.btn_sendCheckList);
		LogsTest.firstChecklist();
		CheckListActivity list = next(main, CheckListActivity.class);
		click(list, R.id.btn_DBs_selected); // its entries come ticked
		SendConfigActivity config = next(list, SendConfigActivity.class);
		click(config, R.id.btn_sendNowPerson);
		idle();
		WebViewActivity web = pageFor(config, 9);
		assertTrue(page(web).contains("only be sent with your permission: Iron"));
		follow(web, "Allow");
		follow(web, "Continue");
		assertEquals(2, shadowOf(web).getResultCode());
		back(config, web);
		Intent send = shadowOf(config).getNextStartedActivity();
		assertEquals(SendActivity.class.getName(), send.getComponent().getClassName());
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
		assertTrue(page(booking).contains("Module orgon: not booked"));
		click(main, R.id.btn_orgonTest);
		assertSame(alert, ShadowDialog.getLatestDialog());
	}
}
