package ru.pelraro.auth.request;

/**
 * Mail server settings sent for an account of an unknown domain.
 */
public class MailServerParametersRequest {

    /**
     * Fields of the settings the server refused.
     */
    public enum ENUM_INVALID_FIELD {
        COLLECT_SERVER, COLLECT_PORT, SMTP_SERVER, SMTP_PORT, CODE
    }
}
