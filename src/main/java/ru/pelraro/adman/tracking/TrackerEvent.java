package ru.pelraro.adman.tracking;

/**
 * Install tracking events; the value is sent as the "event" parameter.
 */
public enum TrackerEvent {
    INSTALL("install"),
    REFFERER("referrer");

    /**
     * The string that is sent is getValue(), never the constant's name().
     */
    private final String value;

    TrackerEvent(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
