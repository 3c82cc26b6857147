package ru.pelraro.registration.ui;

/**
 * Country calling codes, named by the locale's country; each knows the length of its code and of
 * the national number that follows it.
 */
public enum CountryCode {
    /**
     * RU and KZ share code 7, and US and CA share 1. getCountryCode returns the first declared, so
     * RU and US win.
     */
    RU(7, 10),
    KZ(7, 10),
    UA(380, 9),
    BY(375, 9),
    US(1, 10),
    CA(1, 10),
    GB(44, 10),
    DE(49, 11),
    FR(33, 9),
    /**
     * Any other country: a code of up to three digits and the longest number allowed.
     */
    DEFAULT(0, 12);

    private final int code;
    private final int phoneNumberLength;

    CountryCode(int code, int phoneNumberLength) {
        this.code = code;
        this.phoneNumberLength = phoneNumberLength;
    }

    public int getCode() {
        return code;
    }

    public int getPhoneCodeLength() {
        // DEFAULT has code 0, so its code length is fixed at 3 rather than taken from the digits.
        return this == DEFAULT ? 3 : String.valueOf(code).length();
    }

    public int getPhoneNumberLength() {
        return phoneNumberLength;
    }

    /**
     * The first country whose code the digits start with, or DEFAULT.
     */
    public static CountryCode getCountryCode(String digits) {
        for (CountryCode cc : values()) {
            // DEFAULT is skipped so that digits starting with "0" do not match its code. Digits
            // must not be null.
            if (cc != DEFAULT && digits.startsWith(String.valueOf(cc.code))) {
                return cc;
            }
        }
        return DEFAULT;
    }
}
