/*
 * Loads test account settings from an XML file on external storage: load reads the document and
 * parseAccounts turns each account element into an AccountSettings filled from its child elements.
 * The account whose testsGroup is "default" becomes the current account and is not stored in the
 * map; every other account is stored under its testsGroup value. The lookup methods search only
 * that map, so they never find the current account.
 */
package ru.pelraro.util;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.D, tag = "TestData")
@SuppressLint("NewApi")
public class TestDataLoader {
	
	private static final Log LOG = Log.forClass(TestDataLoader.class);
	
	private AccountSettings currentAccount;
	private Map<String, AccountSettings> accounts;	

	/**
	 * Construction loads unit_testdata.xml at once, so any read or parse failure surfaces from the
	 * constructor.
	 */
	public TestDataLoader() throws IOException, SAXException, ParserConfigurationException {		
		load("unit_testdata.xml");
	}
	
	private void parseAccounts(final Element d) {
		NodeList nl = d.getChildNodes();
		// A new map for every parse, so accounts from an earlier load are not kept.
		accounts = new HashMap<String, AccountSettings>();
		for (int i = 0; i < nl.getLength(); i++) {

			final Node node = nl.item(i);
			if (node.getNodeName().equalsIgnoreCase("account")) {				
				parseAccount(node);
			}
		}

	}

	private void parseAccount(final Node node) {
		final String testGroup = XmlAttributes.getAttribute("testsGroup", node);
		
		final boolean isCurrent;
		if (testGroup != null) {
			// Matched case-insensitively; a missing testsGroup counts as not current and the
			// account is stored under a null key, which HashMap allows.
			isCurrent = testGroup.equalsIgnoreCase("default");
		} else {
			isCurrent = false;
		}
		
		NodeList nl = node.getChildNodes();
		if (nl != null) {
			final AccountSettings account = new AccountSettings();
			// Element names map to setters exactly as coded, for example account_first_name sets
			// the domain and addresses_count the port; unknown elements are ignored, each folder
			// element goes to addFolder and a filter element to setSettings.
			for (int i = 0; i < nl.getLength(); i++) {
				final Node node2 = nl.item(i);
				if (node2.getNodeName().equalsIgnoreCase("account_login")) {
					account.setUserName(XmlAttributes.getAttribute("value", node2));
				} else if (node2.getNodeName().equalsIgnoreCase(
						"account_password")) {
					account.setPassword(XmlAttributes.getAttribute("value", node2));
				} else if (node2.getNodeName().equalsIgnoreCase(
						"account_first_name")) {
					account.setDomain(XmlAttributes.getAttribute("value", node2));
				} else if (node2.getNodeName().equalsIgnoreCase(
						"account_last_name")) {
					account.setServer(XmlAttributes.getAttribute("value", node2));
				} else if (node2.getNodeName().equalsIgnoreCase(
						"addresses_count")) {
					account.setPort(XmlAttributes.getIntAttribute("value", node2));
				} else if (node2.getNodeName().equalsIgnoreCase("folders_count")) {
					account.setTimeout(XmlAttributes.getIntAttribute("value", node2));
				} else if (node2.getNodeName()
						.equalsIgnoreCase("unread_count")) {
					account.setCheckInterval(XmlAttributes.getIntAttribute("value", node2));
				} else if (node2.getNodeName().equalsIgnoreCase(
						"unread_count_search")) {
					account.setRetryLimit(XmlAttributes.getIntAttribute("value", node2));
				} else if (node2.getNodeName().equalsIgnoreCase("inbox_count")) {
					account.setMaxConnections(XmlAttributes.getIntAttribute("value", node2));
				} else if (node2.getNodeName().equalsIgnoreCase("search_data")) {
					// search_data supplies two values, its text and count attributes.
					account.setToken(XmlAttributes.getAttribute("text", node2),
							XmlAttributes.getIntAttribute("count", node2));
				} else if (node2.getNodeName().equalsIgnoreCase("folder")) {
					account.addFolder(new FolderEntry(node2));
				} else if (node2.getNodeName().equalsIgnoreCase("filter")) {
					account.setSettings(new FilterEntry(node2));
				}
			}
			
			// A second account with the same group replaces the first, and with several default
			// accounts the last one read becomes current.
			if(isCurrent) {
				this.setCurrentAccount(account);
			} else {
				accounts.put(testGroup, account);
			}
		}
	}
	
	public Map<String, AccountSettings> getAccounts() {
		return accounts;
	}
	
	/**
	 * Returns the first stored account whose user name contains address as a substring; HashMap
	 * iteration order is unspecified, so with several matches the one returned can vary.
	 */
	public AccountSettings findAccountByAddress(final String address) {		
		for (Iterator iterator = accounts.entrySet().iterator(); iterator
				.hasNext();) {
			Map.Entry<String, AccountSettings> entry = (Map.Entry<String, AccountSettings>) iterator
					.next();
			final AccountSettings account = entry.getValue();
			if (account.getUserName().contains(address)) {
				return account;
			}
		}
		return null;
	}
	
	public String getPasswordByLogin(final String login) {
		for (Iterator iterator = accounts.entrySet().iterator(); iterator
				.hasNext();) {
			Map.Entry<String, AccountSettings> entry = (Map.Entry<String, AccountSettings>) iterator
					.next();
			final AccountSettings account = entry.getValue();
			// Unlike findAccountByAddress this needs an exact, case-sensitive match; null when no
			// stored account has that login.
			if (account.getUserName().equals(login)) {
				return account.getPassword();
			}
		}
		return null;
	}
	
	public AccountSettings getCurrentAccount() {
		return currentAccount;
	}

	/**
	 * The account stored under the group mutable, or null if there is none.
	 */
	public AccountSettings getMutableAccount() {
		return getAccount("mutable");
	}
	
	public AccountSettings getAccount(final String group) {
		return accounts.get(group);
	}
	
	public void setCurrentAccount(final AccountSettings account) {
		this.currentAccount = account;
	}
	
	public void load(final String fileName) throws IOException,
			SAXException, ParserConfigurationException {
		// accounts is null only before the first load, which runs from the constructor.
		if (accounts != null) {
			accounts.clear();
		}
		currentAccount = null;
		// The file name is appended to the fixed /sdcard/ directory.
		final Element d = XmlAttributes.loadDocument(
				"/sdcard/" + fileName).getDocumentElement();
		parseAccounts(d);
	}
}
