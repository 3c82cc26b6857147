/*
 * Rewrites an HTML page that embeds banner data into a JSON-like string, and returns any other
 * text unchanged. Each nested check falls through to the original text when a marker is missing.
 */
package ru.pelraro.adman.parser;

import android.util.Log;

public class FormatConverter {
    private static final String DOCTYPE = "<!doctype html>";
    private static final String BANNERS_JSON_KEY = "bannersJSON:";
    private static final String HTML_WRAPPER_KEY = "\"html_wrapper\":";
    private static final String OPEN_BRACE = "{";
    private static final String CLOSE_BRACE = "};";
    private static final String SCRIPT_END = "</script>";

    // Turns an HTML page with an embedded bannersJSON object into JSON that keeps the page under html_wrapper
    public static String convert(String text) {
        // The text must begin exactly with the lowercase "<!doctype html>" at index 0; an
        // uppercase DOCTYPE or leading whitespace skips conversion.
        if (text.indexOf(DOCTYPE) == 0) {
            int bannerKey = text.indexOf(BANNERS_JSON_KEY);
            if (bannerKey >= 0) {
                int bs = bannerKey + BANNERS_JSON_KEY.length();
                int start = text.indexOf(OPEN_BRACE, bs);
                if (start >= bs) {
                    int banners = text.indexOf(CLOSE_BRACE, start);
                    if (banners >= (start + OPEN_BRACE.length())) {
                        int end = text.indexOf(SCRIPT_END, banners);
                        // Example: for <!doctype html>bannersJSON: {"a":1};</script> the pieces
                        // are startPart "<!doctype html>bannersJSON:", bannerPart "a":1 and
                        // endPart "</script>", and the result is {"html_wrapper":"<!doctype
                        // html>bannersJSON:''};</script>","a":1.
                        if (end >= banners) {
                            String startPart = text.substring(0, bs);
                            String bannerPart = text.substring(start + OPEN_BRACE.length(), banners);
                            String endPart = text.substring(end);
                            String newHtml = startPart + "''" + CLOSE_BRACE + endPart;
                            // Double quotes become single quotes so the page can sit inside a JSON
                            // string; backslashes are doubled before newline, CR and tab are
                            // escaped, so the escapes added here are not doubled again.
                            newHtml = newHtml.replace("\"", "'");
                            newHtml = newHtml.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
                            String newText = OPEN_BRACE + HTML_WRAPPER_KEY + "\"" + newHtml + "\"," + bannerPart;
                            Log.d("AdmanFormatConverter", "json=" + newText);
                            text = newText;
                        }
                    }
                }
            }
        }
        return text;
    }
}
