/*
 * A stream handler that ignores text extras. It therefore accepts SEND and SEND_MULTIPLE streams
 * even when a subject or text is present, and attaches the streams only.
 */
package ru.pelraro.share.intent;

import android.content.Context;

import ru.pelraro.share.NewMailParameters;

class PlainTextShareHandler extends StreamShareHandler {

    protected PlainTextShareHandler(NewMailParameters.Builder builder, Context context) {
        super(builder, context);
    }
    
    @Override
    protected boolean ignoresTextExtras() {
        return true;
    }
}
