/*
 * Maps an app package name to a pair of analytics names for a promo, one used for the store and
 * one for the app. forPackage compares the name with four known package constants by exact string
 * equality and returns a new PromoNameSet each time; any other package gets the unknown-promo
 * names. The set for MAIL_PACKAGE also logs an analytics event each time one of its getters is
 * called.
 */
package ru.pelraro.fragments.mailbox;

import ru.pelraro.util.Flurry;

public class PromoNames {

	public static final String NEWS_PROMO_APP = "News_Promo_App";
	public static final String NEWS_PROMO_STORE = "News_Promo_Store";
	public static final String AGENT_PROMO_APP = "Agent_Promo_App";
	public static final String AGENT_PROMO_STORE = "Agent_Promo_Store";
	public static final String CALENDAR_PROMO_APP = "Calendar_Promo_App";
	public static final String CALENDAR_PROMO_STORE = "Calendar_Promo_Store";
	public static final String CLOUD_PROMO_APP = "Cloud_Promo_App";
	public static final String CLOUD_PROMO_STORE = "Cloud_Promo_Store";
	public static final String TRANSITION_ON_UNKNOWN_PROMO = "Transition_on_Unknown_Promo";
	public static final String TRANSITION_ON_UNKNOWN_PROMO_STORE = "Transition_on_Unknown_Promo_Store";

	public static final String MAILNEWS_PACKAGE = "ru.pelraro.mailnews";
	public static final String MAIL_PACKAGE = "ru.pelraro";
	public static final String CLOUD_PACKAGE = "ru.pelraro.cloud";
	public static final String CALENDAR_PACKAGE = "ru.pelraro.calendar";
	public static final String ALL_APPS_PROMO = "AllApps_Promo";

	/**
	 * Supplies the store-side and app-side names for one promoted package.
	 */
	public interface PromoNameSet {
		String getStoreName();

		String getAppName();
	}

	public static PromoNameSet forPackage(String packageName) {
		// packageName must not be null, because equals is called on it; matching is exact and
		// case-sensitive, so "ru.pelraro.Cloud" falls through to unknownNames.
		if (packageName.equals(MAILNEWS_PACKAGE)) {
			return newsNames();
		}
		if (packageName.equals(MAIL_PACKAGE)) {
			return agentNames();
		}
		if (packageName.equals(CALENDAR_PACKAGE)) {
			return calendarNames();
		}
		if (packageName.equals(CLOUD_PACKAGE)) {
			return cloudNames();
		} else {
			return unknownNames();
		}
	}

	private static PromoNameSet calendarNames() {
		return new PromoNameSet() {
			@Override
			public String getStoreName() {
				return CALENDAR_PROMO_STORE;
			}

			@Override
			public String getAppName() {
				return CALENDAR_PROMO_APP;
			}
		};
	}

	private static PromoNameSet cloudNames() {
		return new PromoNameSet() {
			@Override
			public String getStoreName() {
				return CLOUD_PROMO_STORE;
			}

			@Override
			public String getAppName() {
				return CLOUD_PROMO_APP;
			}
		};
	}

	private static PromoNameSet newsNames() {
		return new PromoNameSet() {
			@Override
			public String getStoreName() {
				return NEWS_PROMO_STORE;
			}

			@Override
			public String getAppName() {
				return NEWS_PROMO_APP;
			}
		};
	}

	private static PromoNameSet agentNames() {
		return new PromoNameSet() {
			@Override
			public String getStoreName() {
				// Each call logs the event again, so reading both names of this set logs it twice.
				Flurry.logFolderListAgent();
				return AGENT_PROMO_STORE;
			}

			@Override
			public String getAppName() {
				Flurry.logFolderListAgent();
				return AGENT_PROMO_APP;
			}
		};
	}

	private static PromoNameSet unknownNames() {
		return new PromoNameSet() {
			@Override
			public String getStoreName() {
				return TRANSITION_ON_UNKNOWN_PROMO_STORE;
			}

			@Override
			public String getAppName() {
				return TRANSITION_ON_UNKNOWN_PROMO;
			}
		};
	}
}
