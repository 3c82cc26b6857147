/*
 * Parses address header text in one pass, one character at a time. It keeps three buffers: text
 * outside any delimiter, text inside angle brackets and text inside parentheses. Quoted text joins
 * the outside buffer. Each comma or semicolon outside a delimiter turns the buffers into a
 * MailAddress and clears them. Example: "Doe, J" <j@x> (w), k@y gives name Doe, J, email j@x,
 * comment w, then k@y with no name.
 */
package ru.pelraro.util.address;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits an address header ("Name" <a@b> (comment), c@d; ...) into MailAddresses. Commas and
 * semicolons inside quotes, angle brackets or parentheses do not split; a part without angle
 * brackets is all address. Blank parts are skipped.
 */
public final class AddressParser {

    private AddressParser() {
    }

    public static MailAddress[] parse(CharSequence text) {
        List<MailAddress> result = new ArrayList<MailAddress>();
        if (text == null) {
            // Null input gives an empty array, not null.
            return new MailAddress[0];
        }
        StringBuilder name = new StringBuilder();
        StringBuilder email = null;
        StringBuilder comment = null;
        // The character that ends the open quote, bracket or parenthesis, or 0 when none is open;
        // while it is set, commas are plain text.
        char closing = 0;
        for (int i = 0; i <= text.length(); i++) {
            // One extra pass with a comma as sentinel flushes the last part. If a quote, bracket
            // or parenthesis is still open at the end, the sentinel is taken as text, so an input
            // such as "abc yields nothing for that part.
            char c = i < text.length() ? text.charAt(i) : ',';
            // Inside quotes a backslash copies the next character as is, so \" keeps a quote in
            // the name. A trailing backslash with nothing after it is kept itself.
            if (closing == '"' && c == '\\' && i + 1 < text.length()) {
                name.append(text.charAt(++i));
            } else if (c == closing) {
                closing = 0;
            } else if (closing == '"') {
                name.append(c);
            } else if (closing == '>') {
                email.append(c);
            } else if (closing == ')') {
                comment.append(c);
            } else if (c == '"') {
                closing = '"';
            } else if (c == '<') {
                closing = '>';
                email = new StringBuilder();
            } else if (c == '(') {
                closing = ')';
                comment = new StringBuilder();
            } else if (c == ',' || c == ';') {
                String outside = name.toString().trim();
                if (email != null) {
                    // Text before and after the brackets forms the display name; blank text
                    // becomes a null name, not an empty one.
                    result.add(new MailAddress(outside.isEmpty() ? null : outside, email.toString().trim(),
                            comment == null ? null : comment.toString().trim()));
                } else if (!outside.isEmpty()) {
                    result.add(new MailAddress(null, outside, comment == null ? null : comment.toString().trim()));
                }
                name.setLength(0);
                email = null;
                comment = null;
            } else {
                name.append(c);
            }
        }
        return result.toArray(new MailAddress[result.size()]);
    }
}
