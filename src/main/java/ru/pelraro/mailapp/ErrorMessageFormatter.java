/*
 * The message is built in two passes: one loop over the fields sets a flag for each server it
 * touches and looks up a label per field, then the labels are joined after a singular or plural
 * lead-in.
 */
package ru.pelraro.mailapp;

import android.content.Context;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.auth.ErrorMessages;
import ru.pelraro.auth.request.MailServerParametersRequest.ENUM_INVALID_FIELD;

/**
 * Text for a refused mail server settings request. A 400 naming fields of one server lists them;
 * fields of both servers, or none, give the general 400 text; other codes get ErrorMessages' text.
 */
public class ErrorMessageFormatter {

    public static String format(Context context, int errorCode, String message, List<ENUM_INVALID_FIELD> fields) {
        if (errorCode != 400) {
            return ErrorMessages.getErrorMessage(context, message, errorCode);
        }
        if (fields == null || fields.isEmpty()) {
            return context.getString(R.string.error_code_unknow_domain_400);
        }
        List<String> names = new ArrayList<String>();
        boolean smtp = false;
        boolean collect = false;
        for (ENUM_INVALID_FIELD field : fields) {
            // The flags only ever turn on, so a single field of each server is enough to give the
            // general text below.
            smtp |= field == ENUM_INVALID_FIELD.SMTP_SERVER || field == ENUM_INVALID_FIELD.SMTP_PORT;
            collect |= field == ENUM_INVALID_FIELD.COLLECT_SERVER || field == ENUM_INVALID_FIELD.COLLECT_PORT;
            names.add(context.getString(getFieldName(field)));
        }
        if (smtp && collect) {
            return context.getString(R.string.error_code_unknow_domain_400);
        }
        // For example [SMTP_SERVER, SMTP_PORT] gives the plural lead-in, then " " + host label +
        // ", " + port label; [CODE] gives the singular lead-in and the captcha label.
        StringBuilder text = new StringBuilder(context.getString(names.size() == 1
                ? R.string.error_code_unknow_domain_400_single : R.string.error_code_unknow_domain_400_plural));
        for (int i = 0; i < names.size(); i++) {
            text.append(i == 0 ? " " : ", ").append(names.get(i));
        }
        return text.toString();
    }

    /**
     * Both port fields and any other field not listed fall to the default, the port label.
     */
    private static int getFieldName(ENUM_INVALID_FIELD field) {
        switch (field) {
            case COLLECT_SERVER:
            case SMTP_SERVER:
                return R.string.error_code_unknow_domain_field_host;
            case CODE:
                return R.string.error_code_unknow_domain_field_captcha;
            default:
                return R.string.error_code_unknow_domain_field_port;
        }
    }
}
