/*
 * Accepts ACTION_SEND with no type or type "text/html". It copies EXTRA_TEXT into the body and the
 * subject or title into the subject, without converting the text.
 */
package ru.pelraro.share.intent;

import android.content.Context;
import android.content.Intent;

import ru.pelraro.share.NewMailParameters;

class HtmlShareHandler extends BaseShareHandler {

    protected HtmlShareHandler(NewMailParameters.Builder builder, Context context) {
        super(builder, context);
    }

    @Override
    boolean canHandle(Intent intent) {
        // The null check comes first so that equals is never called on a null type.
        return Intent.ACTION_SEND.equals(intent.getAction())
                && (intent.getType() == null || intent.getType().equals("text/html"));
    }

    @Override
    void apply() {
        builder.setBody(getText(getIntent()));
        builder.setSubject(getSubject(getIntent()));
    }
}
