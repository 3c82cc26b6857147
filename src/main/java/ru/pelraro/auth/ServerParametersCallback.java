/*
 * Receives the failures of a mail server parameters request: a general failure, or an error code
 * and message with the rejected fields.
 */
package ru.pelraro.auth;

import java.util.List;

import ru.pelraro.auth.request.MailServerParametersRequest;

public interface ServerParametersCallback {
    void onFailure();
    void onInvalidFields(int errorCode, String errorMessage, List<MailServerParametersRequest.ENUM_INVALID_FIELD> invalidFields);

}
