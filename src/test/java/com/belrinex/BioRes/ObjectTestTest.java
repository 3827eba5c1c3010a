/*
 * Checks the object test under flavour 8: it lists only the object database, warns when confirmed
 * with none picked, then takes a photo with that database and checks the results and logged
 * database ID.
 */
package com.belrinex.BioRes;

import com.belrinex.BioRes.activity.TestActivity;
import com.belrinex.BioRes.utils.Modules;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** T3: the object test of flavour 8 offers the object DBs only. */
public class ObjectTestTest extends TestFlows {

	@BeforeClass
	public static void flavour() {
		// Set in @BeforeClass, so mode 8 holds before any screen of this class is built.
		System.setProperty("app.mode", "8");
	}

	@Test
	public void t3_objectTestWithTheObjectDBs() throws Exception {
		TestActivity t = test(main(Modules.tests), R.id.btn_objecttest);
		assertEquals(Arrays.asList("Vitamins"), TestsTest.dbRows(t));
		click(t, R.id.btn_DBs_selected); // no DB chosen
		assertEquals(t.getString(R.string.please_pick_one_db), ShadowToast.getTextOfLatestToast());
		choose(t, 0);
		click(t, R.id.btn_DBs_selected);
		photo(t);
		assertTrue(TestsTest.results(t) > 0);
		// Row 0 chosen above gives the single logged database ID.
		assertEquals("1002", TestsTest.lastLogEntry(t).getString("db_IDs"));
	}
}
