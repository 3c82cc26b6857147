/*
 * Reads three sign and token pairs from a session form: one for sending, one for moving and one
 * for bouncing messages. Each value is looked up on its own by name. The listener is called for a
 * pair only when both of its values are found. A null form causes no calls at all.
 */
package ru.pelraro.auth;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the form sign and token pairs ("form_sign_sentmsg" and "form_token_sentmsg", and the same
 * for movemsg and bouncemsg) in a server response and hands each complete pair to the listener.
 */
public class SessionTokensParser {

    public interface TokensPairListener {
        void setSendTokensPair(String sign, String token);

        void setMoveTokensPair(String sign, String token);

        void setBounceTokensPair(String sign, String token);
    }

    private final TokensPairListener listener;

    public SessionTokensParser(TokensPairListener listener) {
        this.listener = listener;
    }

    public void parseForm(String form) {
        if (form == null) {
            return;
        }
        String sign = find(form, "form_sign_sentmsg");
        String token = find(form, "form_token_sentmsg");
        if (sign != null && token != null) {
            listener.setSendTokensPair(sign, token);
        }
        sign = find(form, "form_sign_movemsg");
        token = find(form, "form_token_movemsg");
        if (sign != null && token != null) {
            listener.setMoveTokensPair(sign, token);
        }
        sign = find(form, "form_sign_bouncemsg");
        token = find(form, "form_token_bouncemsg");
        if (sign != null && token != null) {
            listener.setBounceTokensPair(sign, token);
        }
    }

    private static String find(String form, String name) {
        // Matches a quoted name, a colon with any spacing around it, and a quoted value, and
        // returns that value. For example `"form_sign_movemsg" : "x9"` gives x9. Only the first
        // match counts, and no match gives null.
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(form);
        return m.find() ? m.group(1) : null;
    }
}
