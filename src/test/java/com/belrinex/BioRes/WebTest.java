package com.belrinex.BioRes;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belrinex.BioRes.activity.StartActivity;
import com.belrinex.BioRes.activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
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
}
