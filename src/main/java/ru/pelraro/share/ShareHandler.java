/*
 * Takes an intent and reports whether it handled it.
 */
package ru.pelraro.share;

import android.content.Intent;

public interface ShareHandler {

    boolean handle(Intent intent);
}
