/*
 * Splits a mailto Uri into to, cc, bcc, subject and body strings held in a map. parse re-parses
 * the scheme-specific part as a Uri of its own, so its path carries the addresses and its query
 * carries the header fields. Keys are lower-cased and values URL-decoded. Calling parse again on
 * the same instance adds to the same map.
 */
package ru.pelraro.share.intent;

import android.net.Uri;

import java.util.HashMap;

public class MailtoParser {

    private static final String TO_KEY = "to";
    private static final String BODY_KEY = "body";
            private static final String CC_KEY = "cc";
            private static final String BCC_KEY = "bcc";
    private static final String SUBJECT_KEY = "subject";
    
    private HashMap<String, String> params = new HashMap<String, String>();

    public void parse(Uri uri) {
        // For mailto:a@x?cc=b@y, the scheme-specific part is "a@x?cc=b@y", which parses to path
        // "a@x" and query "cc=b@y".
        Uri parsed = Uri.parse(uri.getSchemeSpecificPart());
        
        String query = parsed.getQuery();
        if (query != null) {
            String[] params = query.split("&");
            for (String param : params) {
                String[] tmp = param.split("=");
                if (tmp.length != 0) {
                    // A field without "=" maps to null, and a repeated key keeps its last value.
                    this.params.put(Uri.decode(tmp[0]).toLowerCase(), tmp.length > 1 ? Uri.decode(tmp[1]) : null);
                }
            }
        }
        
        String to = parsed.getPath();
        if (to != null) {
            String existTo = getTo();
            if (existTo != null) {
                // The address from the path comes first; mailto:a@x?to=b@y gives "a@x, b@y".
                to += ", " + existTo;
            }
            this.params.put(TO_KEY, to);
        }
    }
    
    public String getTo() {
        return params.get(TO_KEY);
    }

    public String getBody() {
        return params.get(BODY_KEY);
    }

    public String getSubject() {
        return params.get(SUBJECT_KEY);
    }
    
    public String getCc() {
        return params.get(CC_KEY);
    }

    public String getBcc() {
        return params.get(BCC_KEY);
    }

}
