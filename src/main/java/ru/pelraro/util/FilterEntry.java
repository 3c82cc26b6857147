/*
 * Reads a filter element's filterId, folderId, from and markAsRead attributes once at construction
 * and exposes them read-only; markAsRead counts as set only when its value is 1.
 */
package ru.pelraro.util;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FilterEntry {
	private String filterId;
	private long folderId;
	private String from;
	private int markAsRead;

	public FilterEntry(final Node node) {
		parse(node);
	}

	private void parse(final Node node) {
		NodeList nl = node.getChildNodes();
		if (nl != null) {
			filterId = XmlAttributes.getAttribute("filterId", node);
			// Read as an int and widened into the long field.
			folderId = XmlAttributes.getIntAttribute("folderId", node);
			from = XmlAttributes.getAttribute("from", node);
			markAsRead = XmlAttributes.getIntAttribute("markAsRead", node);
		}
	}

	public String getFilterId() {
		return filterId;
	}

	public long getFolderId() {
		return folderId;
	}

	public String getFrom() {
		return from;
	}

	public boolean isMarkedAsRead() {
		return markAsRead == 1;
	}
}
