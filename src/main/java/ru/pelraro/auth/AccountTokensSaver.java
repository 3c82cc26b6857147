package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps an account's form sign and token pairs, as "sign:token", in its "security_tokens_extra"
 * auth token (a JSON object keyed by sentmsg, movemsg and bouncemsg).
 */
public class AccountTokensSaver implements SessionTokensParser.TokensPairListener {

    static final String TOKEN_TYPE = "security_tokens_extra";

    private final AccountManager manager;
    private final Account account;

    public AccountTokensSaver(AccountManager manager, Account account) {
        this.manager = manager;
        this.account = account;
    }

    @Override
    public void setSendTokensPair(String sign, String token) {
        save("sentmsg", sign, token);
    }

    @Override
    public void setMoveTokensPair(String sign, String token) {
        save("movemsg", sign, token);
    }

    @Override
    public void setBounceTokensPair(String sign, String token) {
        save("bouncemsg", sign, token);
    }

    /**
     * Each call reads the whole object, adds its key and writes it back. Synchronizing keeps two
     * pairs saved at once from overwriting each other, but only between calls on this same
     * instance.
     */
    private synchronized void save(String key, String sign, String token) {
        String saved = manager.peekAuthToken(account, TOKEN_TYPE);
        JSONObject tokens = new JSONObject();
        try {
            if (saved != null) {
                tokens = new JSONObject(saved);
            }
        } catch (JSONException e) {
            // a damaged value is replaced by the new pair
        }
        try {
            // Stored as "sign:token". A second save under the same key replaces the earlier pair;
            // the other keys stay.
            manager.setAuthToken(account, TOKEN_TYPE, tokens.put(key, sign + ":" + token).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
