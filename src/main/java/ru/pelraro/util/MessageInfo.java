/*
 * Wraps the attributes of one DOM node that describes a message. parse rejects nodes without
 * attributes, and the constructor copies the message id, attachment data and count, the sender and
 * a service-derived flag through XmlAttributes.
 */
package ru.pelraro.util;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class MessageInfo {
	private String messageId = "";
	private String attachments = "";
	private boolean isStandard = true;
	private int attachmentCount = 0;
	private String sender = "";
	
	protected MessageInfo(Node node) {
		this.messageId = XmlAttributes.getAttribute("messageId", node);
		this.attachments = XmlAttributes.getAttribute("attach", node);
		
		this.attachmentCount = XmlAttributes.getIntAttribute("attachCount", node);
		String service = XmlAttributes.getAttribute("service", node);
		this.sender = XmlAttributes.getAttribute("from", node);
		
		// Only the exact, case-sensitive service value "mycom" clears isStandard; any other value
		// leaves it true.
		if (service.equals("mycom")) {
			this.isStandard = false;
		}		
	}
	
	public String getMessageId() {
		return messageId;
	}
	
	public String getAttachments() {
		return attachments;
	}
	
	public boolean isStandard() {
		return isStandard;
	}
	
	public int getAttachmentCount() {
		return attachmentCount;
	}
	
	public String getSender() {
		return sender;
	}
	
	/**
	 * Returns null rather than throwing when the attribute map is null or empty, as it is for DOM
	 * nodes that are not elements, so callers must check the result.
	 */
	public static MessageInfo parse(Node node) throws Exception {
		NamedNodeMap attrs = node.getAttributes();
		if (attrs == null || attrs.getLength() == 0) {
			return null;
		}
		return new MessageInfo(node);
	}
}
