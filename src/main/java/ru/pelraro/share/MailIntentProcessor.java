/*
 * Runs an incoming share intent through a list of handlers and returns the mail parameters built
 * from one builder. Handlers run in the order they were added. Each handler sees the intent even
 * after an earlier one accepted it, so a later handler can overwrite fields an earlier one set.
 * The fallback handler runs only when no listed handler accepted. Any acceptance is reported
 * through Flurry.logSharingProviderOpen.
 */
package ru.pelraro.share;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.util.Flurry;

@Log.LogConfig(level = Log.Level.V, tag = "MailIntentProcessor")
public class MailIntentProcessor implements IntentProcessor {

    private static final Log log = Log.forClass(MailIntentProcessor.class);
    /**
     * Run order is insertion order, which addHandler keeps.
     */
    private final List<ShareHandler> handlers;
    private final ShareHandler fallbackHandler;
    /**
     * process returns builder.build(), so the result reflects whatever was written into this
     * builder. The builder is not reset between calls, so values from one process call carry into
     * the next.
     */
    private final NewMailParameters.Builder builder;
    
    public MailIntentProcessor(NewMailParameters.Builder builder, ShareHandler fallbackHandler) {
        this.fallbackHandler = fallbackHandler;
        this.handlers = new ArrayList<ShareHandler>();
        this.builder = builder;
    }
    
    @Override
    public NewMailParameters process(Intent intent) {
        logExtras(intent.getExtras());
        
        boolean result = false;
        for (ShareHandler handler : handlers) {
            // The |= operator does not short-circuit, so every handler in the list is called
            // whatever the earlier results were.
            result |= handler.handle(intent);
        }
        
        // The fallback is tried only when the result is still false.
        result = result ? result : fallbackHandler.handle(intent);
        if (result) {
            Flurry.logSharingProviderOpen();
        }
        return builder.build();
    }
    
    public void addHandler(ShareHandler handler) {
        handlers.add(handler);
    }
    
    public void removeHandler(ShareHandler handler) {
        handlers.remove(handler);
    }
    
    public void clearHandlers() {
        handlers.clear();
    }
    
    private static void logExtras(Bundle extras) {
        if (extras != null) {
            StringBuilder msgBuilder = new StringBuilder("extras is: \n");
            for (String key : extras.keySet()) {
                msgBuilder.append("key: " + key + " = " + "\"" + extras.get(key) + "\"" + "\n");
            }
        }
    }

}
