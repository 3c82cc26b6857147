/*
 * Builds a folder record from one XML node: the constructor reads the folder's attributes, then
 * each etalon_emails child is parsed into MessageInfo items that are split into a primary list
 * (isStandard true) and a secondary list. Both lists stay null when the node has no etalon_emails
 * child.
 */
package ru.pelraro.util;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.pelraro.Log;

public class FolderEntry {
	
	private static final Log LOG = Log.forClass(FolderEntry.class);
	
	private String folderName;
	private int folderId;
	private int folderSize;
	private String folderType;
	private int unreadCount;
	private int attachCount;
	private ArrayList<MessageInfo> primaryEmails;
	private ArrayList<MessageInfo> secondaryEmails;
	
	public FolderEntry(final Node node) {
		folderSize = 0;
		attachCount = 0;
		unreadCount = 0;
		parseFolder(node);
	}

	public ArrayList<MessageInfo> getPrimaryEmails() {
		return primaryEmails;
	}

	public ArrayList<MessageInfo> getSecondaryEmails() {
		return secondaryEmails;
	}

	/**
	 * true selects the isStandard list and false the other; either result is null if no
	 * etalon_emails child was parsed.
	 */
	public ArrayList<MessageInfo> getEmails(boolean primary) {
		if (primary) {
			return primaryEmails;
		} else {
			return secondaryEmails;
		}
	}

	public int getUnreadCount() {
		return this.unreadCount;
	}

	public int getAttachCount() {
		return this.attachCount;
	}

	public int getFolderId() {
		return folderId;
	}

	public String getFolderName() {
		return folderName;
	}

	public String getFolderType() {
		return folderType;
	}

	public int getFolderSize() {
		return folderSize;
	}

	private void parseFolder(final Node node) {
		NodeList nl = node.getChildNodes();
		if (nl != null) {
			folderId = XmlAttributes.getIntAttribute("folderId", node);
			folderName = XmlAttributes.getAttribute("folderName", node);
			folderSize = XmlAttributes.getIntAttribute("folderSize", node);
			unreadCount = XmlAttributes.getIntAttribute("unreadCount", node);
			folderType = XmlAttributes.getAttribute("type", node);
			attachCount = XmlAttributes.getIntAttribute("attachCount", node);
			for (int i = 0; i < nl.getLength(); i++) {
				final Node node2 = nl.item(i);
				// Child names are matched case-insensitively.
				if (node2.getNodeName().equalsIgnoreCase("etalon_emails")) {
					parseEtalonEmails(node2);
				}
			}
		}
	}

	private void parseEtalonEmails(final Node d) {
		NodeList nl = d.getChildNodes();
		if (nl != null) {
			// Fresh lists are made on every call, so if a folder holds several etalon_emails
			// children only the last one's messages remain.
			this.primaryEmails = new ArrayList<MessageInfo>();
			this.secondaryEmails = new ArrayList<MessageInfo>();
			for (int i = 0; i < nl.getLength(); i++) {
				final Node node = nl.item(i);
				// A child that throws while parsing is printed and skipped, and the loop carries
				// on with the next child; null results are dropped as well.
				try {
					final MessageInfo msgInfo = MessageInfo.parse(node);
					if(msgInfo != null) {
					if (msgInfo.isStandard()) {
						primaryEmails.add(msgInfo);
					} else {
						secondaryEmails.add(msgInfo);
					}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
