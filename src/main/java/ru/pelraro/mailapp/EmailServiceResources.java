/*
 * Maps an account type and a service string to a MailServiceResources entry, which holds an icon,
 * a domain suffix and the OAuth and default flags. resolve is the entry point; for any account
 * type other than the two it knows, it throws IllegalArgumentException.
 */
package ru.pelraro.mailapp;

import com.my.mail.R;

import ru.pelraro.auth.Authenticator;

public class EmailServiceResources {
	/**
	 * Marks entries that have no icon; callers of getIconRes must check for -1 before using it as
	 * a drawable id.
	 */
	public static final int NO_RESOURCE = -1;
	
	public static enum MailServiceResources {
		GOOGLE("LOGIN_TO_GOOGLE_DOMAIN", true, R.drawable.logo_google, "@google.com", false),
        OUTLOOK("LOGIN_TO_OUTLOOK_DOMAIN", true, R.drawable.logo_outlook, "@outlook.com", false),
		AOL("LOGIN_TO_AOL_DOMAIN", true, R.drawable.logo_aol, "@aol.com", false),
		YAHOO("LOGIN_TO_YAHOO_DOMAIN", true, R.drawable.logo_yahoo, "@yahoo.com", false),
		MYCOM("LOGIN_TO_MYCOM_DOMAIN", true, R.drawable.logo_mycom, "@my.com", false),
		
	    /**
	     * Only MAILRU_DEFAULT has mailDefault set to true; MYCOM_DEFAULT has an empty domain.
	     */
	    MAILRU_DEFAULT("pelraro.ru", false, NO_RESOURCE, "@pelraro.ru", true),
	    MYCOM_DEFAULT("my.com", false, NO_RESOURCE, "", false);
		
		private final String accountType;
		private final int iconRes;
		private final boolean mailDefault;
		private final String domain;
        private final boolean oauthSupported;

		/**
		 * The parameter order (accountType, oauthSupported, iconRes, domain, mailDefault) differs
		 * from the field order; match it when adding entries.
		 */
		MailServiceResources(String accountType, boolean oauthSupported, int iconRes, String domain, boolean mailDefault) {
			this.accountType = accountType;
			this.iconRes = iconRes;
			this.domain = domain;
			this.mailDefault = mailDefault;
            this.oauthSupported = oauthSupported;
		}
		
		int getIconRes() {
			return iconRes;
		}
		
		public String getDomain() {
			return domain;
		}
		
		public boolean isMailDefault() {
			return mailDefault;
		}
		
		/**
		 * For MY_COM, the first entry whose service string equals packageType is returned, for
		 * example "LOGIN_TO_YAHOO_DOMAIN" gives YAHOO; a null or unknown packageType gives
		 * MYCOM_DEFAULT. For MAIL_RU, packageType is ignored.
		 */
		public static MailServiceResources resolve(String packageType, String emailServiceType) {
			if (Authenticator.ValidAccountTypes.MY_COM.getAccountType().equals(emailServiceType)) {
				for (int i = 0; i < values().length; i++) {
					if (values()[i].accountType.equals(packageType)) {
						return values()[i];
					}
				}
				return MYCOM_DEFAULT;
			} else if (Authenticator.ValidAccountTypes.MAIL_RU.getAccountType().equals(emailServiceType)) {
				return MAILRU_DEFAULT;
			} else {
				throw new IllegalArgumentException("unknow account type="+emailServiceType);
			}
		}

        public boolean isOAuthSupported() {
            return oauthSupported;
        }
    }

}
