/*
 * Maps a numeric error code to a localized message from the app's string resources, using the
 * caller's context. Codes 712 and 805 format the given message into their template, and every
 * other code ignores it.
 */
package ru.pelraro.auth;

import android.content.Context;

import com.my.mail.R;

public class ErrorMessages {

    /**
     * The message argument matters only for 712 and 805, so callers may pass null for other codes.
     */
    public static String getErrorMessage(Context context, String message, int errorCode) {
        String result;
        switch (errorCode) {
            case 400:
                result = context.getString(R.string.error_400);
                break;
            case 403:
                result = context.getString(R.string.error_403);
                break;
            case 404:
                result = context.getString(R.string.error_404);
                break;
            case 429:
                result = context.getString(R.string.error_429);
                break;
            case 449:
                result = context.getString(R.string.error_449);
                break;
            case 500:
                result = context.getString(R.string.error_500);
                break;
            case 503:
                result = context.getString(R.string.error_503);
                break;
            case 705:
                result = context.getString(R.string.error_705);
                break;
            case 706:
                result = context.getString(R.string.error_706);
                break;
            case 707:
                result = context.getString(R.string.error_707);
                break;
            case 708:
                result = context.getString(R.string.error_708);
                break;
            case 709:
                result = context.getString(R.string.error_709);
                break;
            case 712:
                // The message fills the template's format argument instead of being shown on its
                // own.
                result = context.getString(R.string.error_712, message);
                break;
            case 713:
                result = context.getString(R.string.error_713);
                break;
            case 803:
                result = context.getString(R.string.error_803);
                break;
            case 804:
                result = context.getString(R.string.error_804);
                break;
            case 805:
                result = context.getString(R.string.error_805, message);
                break;
            default:
                // Any unlisted code, including zero or a negative value, reuses the error_709
                // text, so the method returns a string for every input.
                result = context.getString(R.string.error_709);
                break;
        }
        return result;
    }

}
