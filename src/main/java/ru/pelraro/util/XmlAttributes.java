/*
 * Static helpers over the W3C DOM: they read a named attribute as a string or an int, and parse a
 * file path into a Document with a default DocumentBuilderFactory.
 */
package ru.pelraro.util;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads attributes of XML nodes; a missing attribute gives null, or 0 as a number.
 */
public final class XmlAttributes {

    private XmlAttributes() {
    }

    public static String getAttribute(String name, Node node) {
        // Under the DOM standard getAttributes returns null for nodes that are not elements, such
        // as text nodes; these then count as lacking the attribute.
        Node attribute = node.getAttributes() == null ? null : node.getAttributes().getNamedItem(name);
        return attribute == null ? null : attribute.getNodeValue();
    }

    public static int getIntAttribute(String name, Node node) {
        String value = getAttribute(name, node);
        // Surrounding spaces are trimmed, so " 42 " gives 42; non-numeric text throws
        // NumberFormatException instead of giving 0.
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    public static Document loadDocument(String path) throws IOException, SAXException, ParserConfigurationException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
    }
}
