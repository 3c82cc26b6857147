package ru.pelraro.auth;

/**
 * Builds the session cookie sent to the mail servers.
 */
public class CookieHelper {

    public static String createCookie(String mpop, String domain) {
        // For example, createCookie("x", "y") gives "Mpop=x; domain=.y".
        return "Mpop=" + mpop + "; domain=." + domain;
    }

    public static String createCookieHeader(String mpop, String domain) {
        return "Cookie: " + createCookie(mpop, domain);
    }
}
