package com.belrinex.BioRes.model;

import com.belrinex.BioRes.utils.DebugUtility;

import java.util.Date;

public abstract class Module {
	/**
	 * Values 0 to 2 are codes in expiration_date, so real timestamps must be greater than 2.
	 */
	private static final byte highestTakenIndex = 2;
	/**
	 * Either a UNIX-Timestamp (seconds) of the date when the module expires, or -1 to flag
	 * the module as unsupported. -2 means not yet set. Use 0 for a flat-rate (always activated),
	 * 2 for pay-per-credits and 1 for the other pay-per-number case.
	 *
	 * Note:
	 * Timestamps must be higher than the highest taken index.
	 * (See variable: highestTakenIndex)
	 *
	 * Differentiation between: 0=Set all the time activated, >2=calendar-Timestamp and 1,2=pay per number
	 */
	public long expiration_date = -2;
	/**
	 * This is another form of activation regarding pay-per-test.
	 * Its not the same variable like 'expiration_date'!
	 * isActivated is only used to be true when this module is bookable/selected explicitely
	 * (and for calendar-dependent modules when it's not also expired)
	 */
	private boolean activated = false;

	/**
	 * To be overwritten if some actions have to be done when setting a module (de)active
	 */
	protected abstract void doStuff(boolean activ);

	private boolean warningShown = false;

	/**
	 * Reading can change state. An activated module past its expiration (not flat-rate) is
	 * switched off, which also runs doStuff(false).
	 */
	public final boolean isActivated() {
		// deactivate expired calendar-based modules
		if (activated) {
			Date now = new Date();
			// expiration_date is in seconds, so it is multiplied by 1000 to compare with
			// milliseconds.
			if (now.getTime() > expiration_date * 1000 && !isFlatrate()) {

				this.setActivated(false);
			}
		}
		return activated;
	}

	/**
	 * @throws IllegalStateException if expiration_date has not yet been set to a valid value.
	 * @param activ
	 */
	public final void setActivated(boolean activ) {
		// -2 (not set) throws. -1 (unsupported) only logs an error below.
		if (expiration_date < -1) {
			throw new IllegalStateException("Trying to activate a module whose expiration_date has not yet been set to a valid value!");
		}
		if (isSupported()) {
			// expired modules keep their current state, unless flat-rate or credits
			if (activ && expiration_date * 1000 < new Date().getTime() && !isFlatrate() && !useCredits()) {
				DebugUtility.logError("Module " + this.getClass().getSimpleName() + " expired!");
			}else {
				this.activated = activ;
			}
			// Runs on every call for supported modules, with the resulting state, even when the
			// state did not change or activation was refused.
			doStuff(this.activated);
		} else {
			DebugUtility.logError("Trying to activate unsupported module!");
		}
	}

	public final boolean isSupported() {
		return expiration_date > -1;
	}

	public final boolean useCredits() {
		return expiration_date == 2;
	}

	public final boolean isFlatrate() {
		return expiration_date == 0;
	}
	/**
	 * Credits and pay-per-number modules are always bookable. Calendar modules are bookable only
	 * while inactive. Flat-rate modules never are.
	 */
	public final Boolean isBookable() {
		boolean isBookable = false;
		if (isFlatrate())
			;//shouldn't be switched
		else if (useCredits())
			isBookable = true;
		else if (expiration_date == 1)
			isBookable = true;
		else if (expiration_date > 2){
			if (isActivated())
				;//shouldn't be switched
			else
				isBookable = true;//can be switched
		}
		return isBookable;
	}


	/**
	 * Is true once if a calendar-based module expires in less than five days
	 */
	public final boolean runsOutSoon() {
		boolean nextBuy_seen = false;
		// Inactive modules and code values up to 2 never warn.
		if (!isActivated() || expiration_date <= 2)
			;

		else {
			Date today = new Date();
			DebugUtility.log((expiration_date * 1000 - today.getTime()) + "::" + 1000 * 60 * 60 * 24 * 5);
			// Five days is 432,000,000 ms.
			nextBuy_seen = (expiration_date * 1000 - today.getTime()) < 1000 * 60 * 60 * 24 * 5 ? true : false;

			// warningShown latches, so each instance returns true at most once.
			if (nextBuy_seen) {
				if (warningShown)
					nextBuy_seen = false;
				else
					warningShown = true;
			}
		}

		return nextBuy_seen;
	}
}
