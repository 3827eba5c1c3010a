package com.belrinex.BioRes;

import com.belrinex.BioRes.model.Module;

/** Shared steps of the test and result jobs. */
public abstract class TestFlows extends AppTest {

	/** Books the modules the way a paid login answer would (test code only). */
	static void pay(Module... modules) {
		for (Module m : modules) {
			m.expiration_date = 0;
			m.setActivated(true);
		}
	}
}
