/*
 * Used as the fallback handler. It accepts any intent that carries extras or data and shows a
 * short error toast. It writes nothing to the builder, so the processor still returns whatever the
 * builder holds.
 */
package ru.pelraro.share.intent;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.share.NewMailParameters;

class ErrorShareHandler extends BaseShareHandler {

    protected ErrorShareHandler(NewMailParameters.Builder builder, Context context) {
        super(builder, context);
    }

    @Override
    boolean canHandle(Intent intent) {
        return intent.getExtras() != null || intent.getData() != null;
    }

    @Override
    void apply() {
        Toast.makeText(context, R.string.share_def_error_msg, Toast.LENGTH_SHORT).show();
    }
}
