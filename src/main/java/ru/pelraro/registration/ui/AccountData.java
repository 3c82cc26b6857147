/*
 * Holds the details of one account being registered as a mutable, serializable bean: name, birth
 * date, sex, login and domain, password, recovery secret, extra email and phone, plus an id, code
 * and cookie. Values come in through the constructors, the grouped setters setAccountData and
 * setSecretAttrs, or single setters, and are read back through getters, with getEmail deriving the
 * address from login and domain.
 */
package ru.pelraro.registration.ui;

import java.io.Serializable;
import java.util.Calendar;

public class AccountData implements Serializable {
	
	private String id; 
	private String mUserName;
	private String mSurName;
	private Calendar mDate;
	private int mSex;
	
	private String mLogin;
	private String mRegistrationDomain;
	private String mPassword;

	private String mSecret;
	private String mSecretAnswer;
	private String mAdditEmail;
	private String mPhone;
	private String code;
	private String cookie;
	
	/**
	 * Public string keys: name with first and last parts, birthday with day, month and year parts,
	 * then sex, city, login, domain, password, body, device and lang.
	 */
	public static final String ATTR_NAME = "name";
    public static final String ATTR_NAME_FIRST = "first";
    public static final String ATTR_NAME_LAST = "last";
    public static final String ATTR_BIRTHDAY = "birthday";
    public static final String ATTR_BIRTHDAY_DAY = "day";
    public static final String ATTR_BIRTHDAY_MONTH = "month";
    public static final String ATTR_BIRTHDAY_YEAR = "year";
    public static final String ATTR_SEX = "sex";
    public static final String ATTR_CITY = "city";
	public static final String ATTR_LOGIN = "login";
	public static final String ATTR_DOMAIN = "domain";
	public static final String ATTR_PASSWORD = "password";
	public static final String ATTR_BODY = "body";
	public static final String ATTR_DEVICE = "device";
	public static final String ATTR_LANG = "lang";
	
	/**
	 * Delegates to the full constructor with the current time as birth date, sex 0, a fixed
	 * default domain and a null password, then stores the phone, which the full constructor
	 * doesn't take.
	 */
	public AccountData(final String userName, final String surName, final String login, final String phone){
		this(userName, surName,  Calendar.getInstance(), 0, login, "my.com", null);
		mPhone = phone;
	}
	
	/**
	 * Stores every argument as given, with no null or range checks; the secret, extra email,
	 * phone, id, code and cookie fields stay null.
	 */
	public AccountData(final String userName, final String surName, final Calendar date, final int sex, final String login, final String domain, final String password) {
		mUserName = userName;
		mSurName = surName;
		mDate = date;
		mSex = sex;
		mLogin = login;
		mRegistrationDomain = domain;
		mPassword = password;
	}
	
	/**
	 * Overwrites the same seven fields the full constructor sets and leaves the secret, phone, id,
	 * code and cookie fields as they were.
	 */
	public void setAccountData(final String userName, final String surName, final Calendar date, final int sex, final String login, final String domain, final String password) {
		mUserName = userName;
		mSurName = surName;
		mDate = date;
		mSex = sex;
		mLogin = login;
		mRegistrationDomain = domain;
		mPassword = password;
	}
	
	/**
	 * Sets the secret, its answer and the extra email together.
	 */
	public void setSecretAttrs(final String secret, final String secretAnswer, final String additEmail) {
		mSecret = secret;
		mSecretAnswer = secretAnswer;
		mAdditEmail = additEmail;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
	
	public String getEmail() {
		return mLogin + "@" + mRegistrationDomain;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getPhone() {
		return mPhone;
	}
	
	public void setPhone(String phone) {
		mPhone = phone;
	}
	
	/**
	 * Returns the stored Calendar itself, so changing it also changes this account's date.
	 */
	public Calendar getDate() {
		return mDate;
	}
	
	public void setDate(Calendar date) {
		mDate = date;
	}
	
	public String getLogin() {
		return mLogin;
	}
	
	public void setLogin(String login) {
		mLogin = login;
	}
	
	public String getUserName() {
		return mUserName;
	}
	
	public void setUserName(String userName) {
		mUserName = userName;
	}
		
	public String getSurName() {
		return mSurName;
	}
		
	public void setSurName(String surName) {
		mSurName = surName;
	}
	
	public int getSex() {
		return mSex;
	}
	
	public void setSex(int sex) {
		mSex = sex;
	}
	
	public String getRegistrationDomain() {
		return mRegistrationDomain;
	}
	
	public void setRegistrationDomain(String domain) {
		mRegistrationDomain = domain;
	}
	
	public String getPassword() {
		return mPassword;
	}
	
	public void setPassword(String password) {
		mPassword = password;
	}
	
	public String getSecret() {
		return mSecret;
	}
	
	public void setSecret(String secret) {
		mSecret = secret;
	}
	
	public String getSecretAnswer() {
		return mSecretAnswer;
	}
	
	public void setSecretAnswer(String answer) {
		mSecretAnswer = answer;
	}
	
	public String getAdditEmail() {
		return mAdditEmail;
	}
	
	public void setAdditEmail(String email) {
		mAdditEmail = email;
	}
}
