/*
 * Fills the summary format with the chosen entry and redraws after each value change.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.util.AttributeSet;

import org.holoeverywhere.preference.ListPreference;

/**
 * Replaces the %s pattern in the summary with the current entry of the list.
 */
public class ListPreferenceWithValueSummary extends ListPreference {
    public ListPreferenceWithValueSummary(Context context) {
        this(context, null);
    }

    public ListPreferenceWithValueSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getSummary() {
        final CharSequence entry = getEntry();
        final CharSequence summary = super.getSummary();
        // Either part missing gives no summary. Example: summary "Sync every %s" with entry "hour"
        // gives "Sync every hour".
        return summary == null || entry == null ? null
                : String.format(summary.toString(), entry);
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        // notifyChanged makes the shown summary follow the new entry.
        notifyChanged();
    }

}
