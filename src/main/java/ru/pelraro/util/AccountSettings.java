/*
 * Holds one account's settings as a mutable bean: login name, password, domain, server, port,
 * timing and connection limits, a token paired with a version number, a FilterEntry and a set of
 * FolderEntry objects. Folders are kept in a map keyed by each folder's own type string. They are
 * read back by type, or through getters that each pass one fixed key. No setter checks its value,
 * and int fields stay 0 until set.
 */
package ru.pelraro.util;

import java.util.HashMap;
import java.util.Map;

public class AccountSettings {
	
	private FilterEntry settings;
	/**
	 * Keyed by FolderEntry.getFolderType() and created in the constructor, so it is never null
	 * after construction.
	 */
	private Map<String, FolderEntry> folders;

	/**
	 * The key comes from the folder itself, so a later folder with the same type replaces the
	 * earlier one; a null argument fails on getFolderType().
	 */
	public void addFolder(FolderEntry folder2) {
		String folderType = folder2.getFolderType();
		folders.put(folderType, folder2);
	}
	
	public void setSettings(FilterEntry settings) {
		this.settings = settings;
	}

	public FilterEntry getSettings() {
		return settings;
	}
	
	public FolderEntry getFolder(String folderType) {
		return folders.get(folderType);
	}
	
	/**
	 * Each getter below is getFolder with a fixed key and returns null unless a folder of exactly
	 * that type, case included, was added.
	 */
	public FolderEntry getFolderToCheckUnread() {
		return getFolder("folderToCheckUnread");
	}

	public FolderEntry getEmptyFolder() {
		return getFolder("emptyFolder");
	}

	public FolderEntry getTestFolder() {
		return getFolder("testFolder");
	}
	
	public FolderEntry getFolderToClean() {
		return getFolder("folderToClean");
	}
	
	public FolderEntry getFolderToCleanProtected() {
		return getFolder("folderToCleanProtected");
	}
	
	public FolderEntry getProtectedFolder() {
		return getFolder("protectedFolder");
	}

	public FolderEntry getPrefetchAttach() {
		return getFolder("PrefetchAttach");
	}

	public FolderEntry getPrefetch3() {
		return getFolder("Prefetch3");
	}
	
	public AccountSettings() {
		folders = new HashMap<String, FolderEntry>();
	}
	
	private int checkInterval;
	
	private int timeout;
	private int port;
	private int maxConnections;
	private int retryLimit;
	
	public void setCheckInterval(int checkInterval) {
		this.checkInterval = checkInterval;
	}
	
	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}
	
	public int getMaxConnections() {
		return this.maxConnections;
	}
	
	private String token;
	private int tokenVersion;
	
	/**
	 * Token and version are only set in this one call, so they always change together.
	 */
	public void setToken(String token, int version) {
		this.token = token;
		this.tokenVersion = version;
	}
	
	public String getToken() {
		return token;
	}
	
	public int getTokenVersion() {
		return tokenVersion;
	}
	
	public int getCheckInterval() {
		return checkInterval;
	}
	
	public int getTimeout() {
		return timeout;
	}
	
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}	
	public void setPort(int port) {
		this.port = port;
	}
	
	public int getPort() {
		return port;
	}
	
	private String userName;
	private String password;
	private String domain;
	private String server;

	public String getUserName() {
		return userName;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getDomain() {
		return domain;
	}
	
	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String host) {
		this.server = host;
	}
	
	/**
	 * Only the user name is printed, so password and token never appear; an unset name prints as
	 * null.
	 */
	@Override
	public String toString() {
		return String.format("MailRuAccount: %s;", getUserName());
	}

	public int getRetryLimit() {
		return this.retryLimit;
	}

	public void setRetryLimit(int retryLimit) {
		this.retryLimit = retryLimit;
	}

}
