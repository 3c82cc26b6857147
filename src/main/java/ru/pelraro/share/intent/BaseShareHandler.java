/*
 * Common base for share handlers. handle stores the intent, asks the subclass through canHandle,
 * and on acceptance calls apply, which reads the stored intent through getIntent and writes into
 * the builder given at construction. canHandle may cache parsed values in subclass fields for
 * apply to use. Both calls must therefore happen in that order for one intent, which handle
 * guarantees. Static helpers read the standard text, subject and recipient extras.
 */
package ru.pelraro.share.intent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.share.NewMailParameters;
import ru.pelraro.share.ShareHandler;

abstract class BaseShareHandler implements ShareHandler {

    private Intent intent;
    protected final NewMailParameters.Builder builder;
    protected final Context context;
    
    protected BaseShareHandler(NewMailParameters.Builder builder, Context context) {
        this.builder = builder;
        this.context = context;
    }

    @Override
    public boolean handle(Intent intent) {
        // Stored before the check, and kept even when the intent is rejected.
        this.intent = intent;
        if (canHandle(intent)) {
            apply();
            return true;
        }
        return false;
    }
    
    abstract boolean canHandle(Intent intent);
    
    abstract void apply();

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }
    
    public static CharSequence getText(Intent intent) {
        Bundle bundle = intent.getExtras();
        // Returns null when EXTRA_TEXT is absent.
        return bundle.getCharSequence(Intent.EXTRA_TEXT);
    }
    
    public static CharSequence getSubject(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // EXTRA_SUBJECT takes precedence over EXTRA_TITLE. If the subject key is present with
            // a null value, null is returned without consulting the title.
            if (bundle.containsKey(Intent.EXTRA_SUBJECT)) {
                return bundle.getCharSequence(Intent.EXTRA_SUBJECT);
            } 
            if (bundle.containsKey(Intent.EXTRA_TITLE)) {
                return bundle.getCharSequence(Intent.EXTRA_TITLE);
            }
        }
        return null;
    }
    
    protected static String[] getRecipients(Intent intent) {
        Bundle bundle = intent.getExtras();
        // Returns null when EXTRA_EMAIL is absent.
        return bundle.getStringArray(Intent.EXTRA_EMAIL);
    }
}
