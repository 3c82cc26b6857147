/*
 * Wires a MailIntentProcessor whose handlers all share one new NewMailParameters.Builder, with
 * ErrorShareHandler as the fallback. Registration order is run order. When several handlers accept
 * the same intent, later ones such as EmailShareHandler overwrite fields that earlier ones wrote.
 */
package ru.pelraro.share.intent;

import android.content.Context;

import ru.pelraro.share.IntentProcessor;
import ru.pelraro.share.MailIntentProcessor;
import ru.pelraro.share.NewMailParameters;

public class ShareProcessorFactory {

    public static IntentProcessor createProcessor(Context context) {
        // Each processor gets its own builder, so separate processors share no state.
        NewMailParameters.Builder builder = new NewMailParameters.Builder();
        MailIntentProcessor processor = new MailIntentProcessor(builder, new ErrorShareHandler(builder, context));
        processor.addHandler(new ContentShareHandler(builder, context));
        processor.addHandler(new HtmlShareHandler(builder, context));
        processor.addHandler(new StreamShareHandler(builder, context));
        processor.addHandler(new ImageTextShareHandler(builder, context));
        processor.addHandler(new PlainTextShareHandler(builder, context));
        processor.addHandler(new EmailShareHandler(builder, context));
        return processor;
    }

}
