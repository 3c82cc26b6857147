/*
 * Accepts any intent whose extras carry text, a title, a subject or an email array. It copies
 * body, subject and recipients into the shared builder.
 */
package ru.pelraro.share.intent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.share.NewMailParameters;

class ContentShareHandler extends BaseShareHandler {

    
    protected ContentShareHandler(NewMailParameters.Builder builder, Context context) {
        super(builder, context);
    }

    private boolean hasShareExtras(Bundle extras, String type) {
        // Null extras mean rejection; otherwise one of the four keys is enough.
        return extras != null && (extras.containsKey(Intent.EXTRA_TEXT) || extras.containsKey(Intent.EXTRA_TITLE) || extras.containsKey(Intent.EXTRA_SUBJECT) || extras.containsKey(Intent.EXTRA_EMAIL));
    }

    @Override
    boolean canHandle(Intent intent) {
        return hasShareExtras(intent.getExtras(), intent.getType());
    }

    @Override
    void apply() {
        builder.setBody(getText(getIntent()));
        builder.setSubject(getSubject(getIntent()));
        // Recipients are set even when null, which clears any earlier value. Body and subject are
        // protected instead by the builder's null checks.
        builder.setRecipients(getRecipients(getIntent()));
    }
}
