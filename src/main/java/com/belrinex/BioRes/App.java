package com.belrinex.BioRes;

/**
 * Build flavour settings. APP_MODE is the flavour (1..20); a flavour build sets it, and the
 * start of this build reads it from the system property "app.mode" (default 20, Med).
 */
public class App {

	public static final byte APP_MODE = Byte.parseByte(System.getProperty("app.mode", "20"));

	/** 0: no user selection, 1: one personal user, more: a limit of users. */
	public static int MAX_USERS = APP_MODE == 1 || APP_MODE == 3 || APP_MODE == 8 || APP_MODE == 9 || APP_MODE == 10 || APP_MODE == 12 ? 1 : 10;
}
