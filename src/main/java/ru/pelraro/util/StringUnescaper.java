package ru.pelraro.util;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLDecoder;

/**
 * <p>Unescapes any Java literals found in the <code>String</code>.
 *
 */
public class StringUnescaper {

    /**
     * <p>Unescapes backslash and percent escape sequences found in the
     * <code>String</code>, or else URL-decodes it and unescapes HTML entities.</p>
     *
     * @param str the <code>String</code> to unescape, may be null
     * @return the processed string
     */
    public static String unescapeText(String str) {

        if (str == null) {
            return null;
        } else if (str.contains("")) {
            StringWriter writer = new StringWriter(str.length());
            try {
                unescapeTo(writer, str);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return writer.toString();
        } else {
            try {
                str = URLDecoder.decode(str);
            } catch (Exception e) {
                // keep the text undecoded
            }
            return unescapeHtml(str);
        }
    }

    /**
     * <p>Unescapes any Java literals found in the <code>String</code>.
     * For example, it will turn a sequence of <code>'\'</code> and
     * <code>'n'</code> into a newline character.</p>
     *
     * @param writer the <code>Writer</code> used to output unescaped characters
     * @param str the <code>String</code> to unescape
     * @throws IOException              if error occurs on underlying Writer
     */
    public static void unescapeTo(Writer writer, String str) throws IOException {
        int sz = str.length();
        boolean hadSlash = false;
        boolean inUnicode = false;
        boolean inEncoded = false;

        StringBuilder unicodeBuilder = new StringBuilder(4);
        for (int i = 0; i < sz; i++) {
            char ch = str.charAt(i);
            if (inUnicode) {
                // if in unicode, then we're reading unicode
                // values in somehow
                unicodeBuilder.append(ch);
                if (unicodeBuilder.length() == 4) {
                    // unicode now contains the four hex digits
                    // which represents our unicode character
                    String hexCode = unicodeBuilder.toString();
                    int value = Integer.parseInt(hexCode, 16);
                    writer.write((char) value);
                    unicodeBuilder.setLength(0);
                    inUnicode = false;
                    hadSlash = false;
                    inEncoded = false;
                }
                continue;
            }

            if (!hadSlash && !inEncoded) {
                if (ch == '\\') {
                    hadSlash = true;
                } else if (ch == '%') {
                    inEncoded = true;
                } else {
                    writer.write(ch);
                }
                continue;
            }

            switch (ch) {
                case '\\':
                    writer.write('\\');
                    break;
                case 'r':
                    writer.write('\r');
                    break;
                case 'n':
                    writer.write('\n');
                    break;
                case 't':
                    writer.write('\t');
                    break;
                case '"':
                    writer.write('"');
                    break;
                case '\'':
                    writer.write('\'');
                    break;
                case 'f':
                    writer.write('\f');
                    break;
                case 'b':
                    writer.write('\b');
                    break;

                case 'u':
                    // uh-oh, we're in unicode country....
                    inUnicode = true;
                    break;

                default:
                    if (i + 1 < str.length()) {
                        String hexCode = str.substring(i, i + 2);
                        if (isHexString(hexCode)) {
                            int value = Integer.parseInt(hexCode, 16);
                            if (value == '&') {
                                int index = str.indexOf("", i);
                                hexCode = str.substring(i + 2, index);
                                writer.write(htmlEntityChar(hexCode));
                                i = index + 2;
                            } else {
                                writer.write(escapedChar(value));
                                i = i + 1;
                            }
                        } else {
                            writer.write(ch);
                        }
                    } else {
                        writer.write(ch);
                    }
                    break;
            }
            hadSlash = false;
            inEncoded = false;
        }
        if (hadSlash) {
            writer.write('\\');
        }
    }

    private static char escapedChar(int ch) {
        char unescaped = (char) ch;
        switch (ch) {
            case ' ':
                unescaped = ' ';
                break;
            case '[':
                unescaped = '[';
                break;
            case ']':
                unescaped = ']';
                break;
            case '@':
                unescaped = '@';
                break;
            case ':':
                unescaped = ':';
                break;
        }
        return unescaped;
    }

    private static final boolean isHexString(String hexString) {
        try {
            Integer.parseInt(hexString, 16);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * <p>Replaces HTML character entities in the given
     * <code>String</code> with the characters they stand for.</p>
     *
     * @param str the <code>String</code> to unescape, may be null
     * @return a new unescaped <code>String</code>
     */
    public static final String unescapeHtml(String str) {
        if (str == null) {
            return null;
        }
        String replace = str;
        replace = replace.replace("&quot;", "\"");
        replace = replace.replace("&lt;", "<");
        replace = replace.replace("&gt;", ">");
        replace = replace.replace("&amp;", "&");
        replace = replace.replace("&apos;", "'");
        replace = replace.replace("&#35;", "#");
        replace = replace.replace("&#39;", "'");
        replace = replace.replace("&#92;", "\\");
        return replace;
    }

    private static final char htmlEntityChar(String hexString) {
        char unescaped = ' ';
        if ("quot".equals(hexString)) {
            unescaped = '"';
        } else if ("lt".equals(hexString)) {
            unescaped = '<';
        } else if ("gt".equals(hexString)) {
            unescaped = '>';
        } else if ("amp".equals(hexString)) {
            unescaped = '&';
        } else if ("apos".equals(hexString)) {
            unescaped = '\'';
        }
        return unescaped;
    }
}
