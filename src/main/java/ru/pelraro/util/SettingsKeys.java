/*
 * Holds string constants that serve as key names, grouped by blank lines; the class has no state
 * or behavior beyond these literals.
 */
package ru.pelraro.util;

public class SettingsKeys {
	public static final String ACCOUNT_KEY = "account";
	public static final String ADDRESSES_COUNT_KEY = "addresses_count";
	public static final String FOLDERS_COUNT_KEY = "folders_count";
	public static final String UNREAD_COUNT_KEY = "unread_count";
	public static final String UNREAD_COUNT_SEARCH_KEY = "unread_count_search";
	public static final String INBOX_COUNT_KEY = "inbox_count";
	public static final String SEARCH_DATA_KEY = "search_data";
	
	/**
	 * Each account value is the constant name lowercased, without the _KEY suffix.
	 */
	public static final String ACCOUNT_LOGIN_KEY = "account_login";
	public static final String ACCOUNT_PASSWORD_KEY = "account_password";
	public static final String ACCOUNT_FIRST_NAME_KEY = "account_first_name";
	public static final String ACCOUNT_LAST_NAME_KEY = "account_last_name";
	
	
	/**
	 * Values in this group mix camelCase and underscore styles, so a value cannot be derived from
	 * its constant name.
	 */
	public static final String MUTABLE_KEY = "mutable";
	public static final String FOLDER_KEY = "folder";
	public static final String FILTER_KEY = "filter";
	public static final String TEST_FOLDER_KEY = "testFolder";
	public static final String FOLDER_TO_CLEAN_KEY = "folderToClean";
    public static final String FOLDER_TO_CLEAN_PROTECTED_KEY = "folderToCleanProtected";
	public static final String ETALON_EMAILS_KEY = "etalon_emails";
	public static final String PROTECTED_FOLDER_KEY = "protectedFolder";

	
	/**
	 * These two values start with a capital letter, unlike the others, so code that matches the
	 * text must keep that case.
	 */
	public static final String PREFETCH3_KEY = "Prefetch3";
	public static final String PREFETCH_ATTACH_KEY = "PrefetchAttach";
}
