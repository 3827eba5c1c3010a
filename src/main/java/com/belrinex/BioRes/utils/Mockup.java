package com.belrinex.BioRes.utils;

/**
 * Debug overrides of the module states, one per index of Modules.getModules(): null uses the stored
 * expiration, TRUE forces a flat rate, FALSE marks the module unsupported. All null in this build.
 */
public class Mockup {

	public static Boolean[] overrideModules = new Boolean[17];
}
