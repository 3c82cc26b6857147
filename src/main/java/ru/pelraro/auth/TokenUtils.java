package ru.pelraro.auth;

/**
 * Auth token types may name the client app they were issued for, as "type:package"; a bare type
 * belongs to the mail app.
 */
class TokenUtils {

    static final char CLIENT_SEPARATOR = ':';

    static String getTokenType(String authTokenType) {
        // Only the first colon splits. For example, "token:com.example.app" gives the type "token"
        // and the package "com.example.app".
        int i = authTokenType.indexOf(CLIENT_SEPARATOR);
        return i < 0 ? authTokenType : authTokenType.substring(0, i);
    }

    static String getClientPackage(String authTokenType) {
        int i = authTokenType.indexOf(CLIENT_SEPARATOR);
        // A type with no separator belongs to the mail app's package.
        return i < 0 ? ClientApp.MAIL.getPackageName() : authTokenType.substring(i + 1);
    }

    /**
     * The session token as the cookie the servers of the given domain expect.
     */
    static String tokenForDomain(String token, String domain) {
        return CookieHelper.createCookie(token, domain);
    }
}
