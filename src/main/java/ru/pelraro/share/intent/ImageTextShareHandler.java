/*
 * A stream handler variant for shares carrying both text and an image. In the first case, the type
 * is "png/image" with text and no stream: body and subject come from the extras, and the handler
 * is marked attached without adding any entries. In the second case, the intent has both a subject
 * and text, and the stream handler's canHandle and apply decide the attachments. Because
 * ignoresTextExtras returns true, the stream handler's check accepts intents even though they
 * carry text.
 */
package ru.pelraro.share.intent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.share.NewMailParameters;

class ImageTextShareHandler extends StreamShareHandler {

    private CharSequence subject;
    private CharSequence text;
    /**
     * Set by canHandle to choose the branch apply takes.
     */
    private boolean delegate;
    
    protected ImageTextShareHandler(NewMailParameters.Builder builder, Context context) {
        super(builder, context);
    }

    @Override
    boolean canHandle(Intent intent) {
        Bundle extras = intent.getExtras();
        boolean canHandle = false;
        if (extras != null && "png/image".equals(intent.getType()) && !extras.containsKey(Intent.EXTRA_STREAM) && extras.containsKey(Intent.EXTRA_TEXT)) {
            delegate = false;
            subject = getSubject(intent);
            text = getText(intent);
            canHandle = true;
        } else if (extras != null && extras.containsKey(Intent.EXTRA_SUBJECT) && extras.containsKey(Intent.EXTRA_TEXT)) { 
            subject = getSubject(intent);
            text = getText(intent);
            delegate = true;
            // Besides deciding acceptance, the parent call also records whether a single Uri or a
            // list is expected.
            canHandle = super.canHandle(intent);
        }
        return canHandle;
    }

    @Override
    protected boolean ignoresTextExtras() {
        return true;
    }
    
    @Override
    void apply() {
        if (delegate) {
            super.apply();
        } else {
            builder.setBody(text);
            builder.setSubject(subject);
            setAttached(true);
        }
    }
}
