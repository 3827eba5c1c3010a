package com.belrinex.BioRes.utils;

import com.belrinex.BioRes.App;
import com.belrinex.BioRes.activity.BaseActivity;
import com.belrinex.BioRes.model.DataSingleton;

/**
 * class to manage features of the application
 */
public class Features {
	
	/**
	 * can databases be bought in the app?
	 * @return true if databases can be bought
	 */
	public static boolean hasBuyDBs() {
		// Modes 9, 10 and 11 have no database purchase. hasManualSendingAndChecklist excludes
		// these plus 12.
		return !DataUtility.arrayContains(App.APP_MODE, new byte[] {9, 10, 11});
	}
	
	/**
	 * does the application concern animals?
	 * @return true for animals
	 */
	public static boolean isAnimalApp() {
		return DataUtility.arrayContains(App.APP_MODE, new byte[] {4, 5, 6, 7, 13});
	}
	
	/**
	 * is the last name optional?
	 * @return true if and only if last name is optional
	 */
	public static boolean isLastNameOptional() {
		// Mode 13 is an animal mode below 19, so both parts of this condition matter.
		return Features.isAnimalApp() || App.APP_MODE >= 19;
	}
	
	/**
	 * check whether this app should support different user types
	 * @return true if this app supports groups and user types
	 */
	public static boolean supportsUserTypes() {
		return App.APP_MODE >= 19;
	}
	
	/**
	 * can users be selected in the app?
	 * @return true, if users can be selected
	 */
	public static boolean hasUserSelection() {
		return App.MAX_USERS > 0;
	}
	
	/**
	 * quick test is not supported
	 * @return always false
	 */
	public static boolean hasQuickTest() {
		return false;
	}
	
	/**
	 * does the app have an object test?
	 * @return true if the app has an object test
	 */
	public static boolean hasObjectTest() {
		return App.APP_MODE == 3 || App.APP_MODE == 8;
	}

	/**
	 * check whether manual sending and checklists are available
	 */
	public static boolean hasManualSendingAndChecklist() {
		return !DataUtility.arrayContains(App.APP_MODE, new byte[] {9, 10, 11, 12});
	}
	
	/**
	 * check whether monochrome sending is available
	 * @return true, if monochrome sending is available
	 */
	public static boolean hasMonochromeSending() {
		return App.APP_MODE >= 19;
	}
	
	public static boolean hasAdditionalWebviews() {
		return App.APP_MODE == 11;
	}
	
	/**
	 * check whether this app should show test description and test object tabs
	 * @return true, if this app should show them
	 */
	public static boolean hasTestObjectUser() {
		// Same condition as hasDBSearch; change both together.
		return App.APP_MODE >= 14 && App.APP_MODE != 18;
	}
	
	/**
	 * should the step activity be shown
	 * @return true if and only if step activity should be shown
	 */
	public static boolean showStepActivity() {
		// True only while currentBatch is -1, and never in mode 9.
		return App.APP_MODE != 9 && DataSingleton.get().currentBatch == -1;
	}
	
	/**
	 * can databases be searched
	 * @return true if filtering of db should be possible
	 */
	public static boolean hasDBSearch() {
		return App.APP_MODE >= 14 && App.APP_MODE != 18;
	}
	
	public static boolean hasRes4eachDB() {
		return Modules.clientManagement.isActivated();
	}
	
	/**
	 * does the app hide test descriptions and such extended information
	 * @return true, if no extra text is shown
	 */
	public static boolean hasNoExtraText() {
		return DataUtility.arrayContains(App.APP_MODE, new byte[] {9, 11});
	}
	
	/**
	 * does the app have no database selection
	 * @return true, if databases cannot be selected
	 */
	public static boolean hasNoDBSelection() {
		return DataUtility.arrayContains(App.APP_MODE, new byte[] {10, 11});
	}
	
	/**
	 * should the app show test results, if a test was finished
	 * @param act activity to check
	 * @return true, if will be shown in app
	 */
	public static boolean showTestResults(BaseActivity act) {
		// Built on showStepActivity, so mode 9 never shows test results.
		return Features.showStepActivity() && !act.isSpecialTest();
	}
	
	
	/**
	 * check, if app should send data
	 */
	public static boolean hasSending() {
		// Modes 11 and 12 also lack manual sending and checklists.
		return !DataUtility.arrayContains(App.APP_MODE, new byte[] {12, 11});
	}
	
	/**
	 * does the app log the test results
	 */
	public static boolean logTestResults() {
		return App.APP_MODE != 9;
	}
	
	/**
	 * does the app logs the db selection
	 */
	public static boolean logTestDBs() {
		// Excludes mode 9 and, through hasNoDBSelection, modes 10 and 11.
		return App.APP_MODE != 9 && !Features.hasNoDBSelection();
	}
	
	/**
	 * may users skip the extra text
	 * @return true, when extra text is not obligatory
	 */
	public static boolean canSkipExtraText() {
		// Exact inverse of hasNoExtraText, so modes 9 and 11 cannot skip the extra text.
		return !hasNoExtraText();
	}
	
	/**
	 * check whether app allows to send analysis to another person than the ego
	 * @return true, if can be shared
	 */
	public static boolean hasSendToPerson() {
		return App.APP_MODE != 8;
	}
	
	/**
	 * check whether android may have custom action bar while app is in landscape mode
	 * @return true, if custom action bar is allowed in landscape
	 */
	public static boolean hasAdvancedActionbar() {
		// Same result as isLandscape, so changing the landscape modes also changes this.
		return Features.isLandscape();
	}
	
	/**
	 * check whether android may show extended logs
	 */
	public static boolean hasExtendedLog() {
		return Modules.clientManagement.isActivated() || Modules.clientManagement.useCredits();
	}
	
	/**
	 * is the app locked in landscape mode
	 * @return true, if the app is locked in landscape mode
	 */
	public static boolean isLandscape() {
		return DataUtility.arrayContains(App.APP_MODE, new byte[] {13, 18, 19, 20});
	}
	
	public static boolean hasManualWaveLength() {
		return App.APP_MODE == 17;
	}
	
	/**
	 * does app support differentiation of different types of users
	 * @return true if app supports users and groups but not in each app
	 */
	public static boolean hasUserGroups() {
		// User groups start at mode 18, while supportsUserTypes starts at 19.
		return App.APP_MODE >= 18;
	}
	
	public static boolean needsConfirmationPopup() {
		// Needs a non-null currentUser, and is true only when its ID is above -1.
		return (App.APP_MODE == 20 || Modules.clientManagement.isActivated() || Modules.clientManagement.useCredits()) && DataSingleton.get().currentUser.getID() > -1;
	}
	
	public static byte getMaxChecklists() {
		switch (App.APP_MODE) {
		case 19:
		case 20:
			// Modes 19 and 20 allow 7 checklists. Every other mode allows 1.
			return 7;
		default:
			return 1;
		}
	}
	
	public static boolean hasPercentageSettings() {
		// Uses the same mode list as showPercentageDots, negated there. With displayOptions
		// activated, exactly one of the two is true.
		return DataUtility.arrayContains(App.APP_MODE, new byte[] {18, 19, 20}) && showPercentage();
	}
	
	public static boolean showPercentage() {
		return Modules.displayOptions.isActivated();
	}
	
	public static boolean showPercentageDots() {
		return !DataUtility.arrayContains(App.APP_MODE, new byte[] {18, 19, 20}) && showPercentage();
	}
	
	public static boolean hasSendSchedule() {
		// Same condition as canSetScheduleTimes. logUnscheduledJobs also follows it.
		return Modules.clientManagement.isActivated() && (Modules.send.isActivated() || Modules.send.useCredits());
	}
	
	public static boolean isSendScheduleSupported() {
		return Modules.clientManagement.isSupported() && Modules.send.isSupported();
	}
	
	public static boolean logUnscheduledJobs() {
		return hasSendSchedule();
	}
	
	public static boolean canSetScheduleTimes() {
		return (Modules.send.isActivated() || Modules.send.useCredits()) && Modules.clientManagement.isActivated();
	}
	
}
