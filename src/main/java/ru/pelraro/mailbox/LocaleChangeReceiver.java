/*
 * On a locale change, resets the stored signature to the default text, unless the
 * subscript_changed flag shows it was edited.
 */
package ru.pelraro.mailbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.my.mail.R;

/**
 * Обработка "Изменение языка"
 *
 */
public class LocaleChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Если подпись не была не разу изменена пользователем, то при смене локали,
        // "мобилизуем" ее
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean subscriptChanged = preferences.getBoolean("subscript_changed", false);
        if (!subscriptChanged) {
            SharedPreferences.Editor editPrefs = preferences.edit();
            // getString resolves against the current configuration, so the default follows the new
            // language, and commit writes it synchronously.
            editPrefs.putString("subscript", context.getString(R.string.default_subscript));
            editPrefs.commit();
        }
    }

}
