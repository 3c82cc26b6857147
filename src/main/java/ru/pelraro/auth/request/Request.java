/*
 * Base for requests that record their outcome as a ResponseStatus; subclasses implement
 * executeRequest and getLogTag, and setStatus stores the result.
 */
package ru.pelraro.auth.request;

public abstract class Request {

    public enum ResponseStatus {
        /*
         * Request is created, but didn't send
         */
        NEW,
        /*
         * For request getting server respond
         */
        OK,
        INVALID_LOGIN,
        ERROR,
        OAUTH_REQUIRED,
        OAUTH_OUTLOOK_REQUIRED,
        EXTERNAL_ACCOUNT_REGISTRATION_REQUIRED,
        CAPTCHA_ERROR,
        IO_ERROR,
        MAIL_SERVER_SETTINGS_REQUIRED,

        CAPCHA
    }

    private ResponseStatus mStatus;

    public void setStatus(ResponseStatus status) {
        mStatus = status;
    }

    public ResponseStatus getStatus() {
        return mStatus;
    }

    /**
     * Every request starts as NEW, so getStatus returns null only if setStatus(null) is called
     * later.
     */
    public Request() {
        setStatus(ResponseStatus.NEW);
    }

    public abstract void executeRequest();
    protected abstract String getLogTag();
}
