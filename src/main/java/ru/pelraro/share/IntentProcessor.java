/*
 * Turns an incoming intent into the parameters of a new mail.
 */
package ru.pelraro.share;

import android.content.Intent;

public interface IntentProcessor {

    NewMailParameters process(Intent intent);
}
