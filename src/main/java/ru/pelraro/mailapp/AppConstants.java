package ru.pelraro.mailapp;

public class AppConstants {

    /**
     * Domain of the app's own accounts; session cookies are set for it.
     */
    public static final String DEFAULT_ACCOUNT_TYPE = "my.com";
}
