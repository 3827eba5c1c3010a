package com.belrinex.BioRes;

/**
 * Constants and process-wide flags shared by the screens.
 */
public class Const {

	/** Alpha mask for the dots outside the active band. */
	public static final int ALPHA = 0x40FFFFFF;

	/** Send durations in minutes. */
	public static final float[] durations = {5, 10, 15, 20, 30, 45, 60, 90, 120, 180, 240, 360, 480, 720, 1440};

	public static boolean backToSelection = false;
	public static boolean useBackupDomain = false;
	public static boolean turnPreviewBack = false;
	public static boolean turnPreviewFront = false;
	public static boolean forceSend = false;
	public static boolean dbListChanged = false;
	public static boolean updateChecklistView = false;

	public static short BEST_RESOLUTION_BACK_WIDTH = 0;
	public static short BEST_RESOLUTION_BACK_HEIGHT = 0;
	public static short BEST_RESOLUTION_FRONT_WIDTH = 0;
	public static short BEST_RESOLUTION_FRONT_HEIGHT = 0;

	/** One icon per comment tag of the extended log, parallel to LOG_TAGS. */
	public static final String[] LOG_ICONS = {"\u2695", "\u2709", "\u2624", "\u2697", "\u2695\u2695"};
	public static final byte[] LOG_TAGS = {1, 2, 4, 8, 16};

	public static String updateVersion = "";
	public static String updateURL = "";
	/** Unix seconds until which the update may be postponed. */
	public static long updateLimit = 0;

	private static final String PRIMARY_DOMAIN = "https://api.main-service.example/app";
	private static final String BACKUP_DOMAIN = "https://api.partner-site.example/app";

	/**
	 * The backend's base URL, without a trailing "?" or "/". The system property "biores.server"
	 * points it at another server (the stand-in on this machine in runs and tests).
	 */
	public static String getServiceURL() {
		return System.getProperty("biores.server", useBackupDomain ? BACKUP_DOMAIN : PRIMARY_DOMAIN);
	}
}
