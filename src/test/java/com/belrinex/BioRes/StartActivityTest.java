/*
 * Drives the start screen's agree button through each stage of ticking its boxes, checking the
 * toast it shows or the login screen it starts.
 */
package com.belrinex.BioRes;

import android.content.Intent;

import com.belrinex.BioRes.activity.LoginActivity;
import com.belrinex.BioRes.activity.StartActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** S1: the terms on the start screen. */
public class StartActivityTest extends AppTest {

	@Test
	public void agreeNeedsTheBoxesThenGoesToLogin() {
		StartActivity start = start(StartActivity.class, new Intent());
		// With no box ticked, agree only shows the please_read toast and starts nothing.
		click(start, R.id.btn_agree);
		assertEquals(start.getString(R.string.please_read), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(start).getNextStartedActivity());

		click(start, R.id.cb_gelesen);
		// One box ticked is not enough yet: the toast changes to please_accept.
		click(start, R.id.btn_agree);
		assertEquals(start.getString(R.string.please_accept), ShadowToast.getTextOfLatestToast());

		click(start, R.id.cb_dsgvo);
		click(start, R.id.cb_privacy);
		click(start, R.id.btn_agree);
		Intent login = shadowOf(start).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The mode extra is read as a byte with 0 as its default, so 3 shows that the start screen
		// set it.
		assertEquals(3, login.getByteExtra("mode", (byte) 0));
	}
}
