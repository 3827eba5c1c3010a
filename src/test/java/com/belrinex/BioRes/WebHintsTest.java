/*
 * Sets app.mode to 11 in a static block before any test runs, then checks that the hints and
 * causes buttons each open a web view whose page names that button.
 */
package com.belrinex.BioRes;

import com.belrinex.BioRes.activity.MainActivity;
import com.belrinex.BioRes.activity.WebViewActivity;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** W1 in flavour 11: the hints and causes pages of the main menu. */
public class WebHintsTest extends AppTest {

	static {
		System.setProperty("app.mode", "11");
	}

	@Test
	public void w1_hintsAndCauses() throws Exception {
		MainActivity main = LogsTest.main();
		for (int id : new int[]{R.id.btn_hints, R.id.btn_causes}) {
			click(main, id);
			String name = main.getResources().getResourceEntryName(id);
			assertTrue(WebTest.page(next(main, WebViewActivity.class)).contains("Information about " + name));
		}
	}
}
