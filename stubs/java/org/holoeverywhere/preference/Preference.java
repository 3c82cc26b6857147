// Stand-in for the HoloEverywhere library: a framework preference that can hold others (so its screens can), typed for HoloEverywhere.
package org.holoeverywhere.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.PreferenceGroup;
import android.util.AttributeSet;
import android.view.View;

public class Preference extends PreferenceGroup {
    public interface OnPreferenceChangeListener extends android.preference.Preference.OnPreferenceChangeListener {
        boolean onPreferenceChange(Preference preference, Object newValue);

        @Override
        default boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {
            return onPreferenceChange((Preference) preference, newValue);
        }
    }

    public interface OnPreferenceClickListener extends android.preference.Preference.OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);

        @Override
        default boolean onPreferenceClick(android.preference.Preference preference) {
            return onPreferenceClick((Preference) preference);
        }
    }

    private final int id;

    public Preference(Context context) {
        this(context, null);
    }

    public Preference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.preferenceStyle);
    }

    public Preference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.id});
        id = a.getResourceId(0, View.NO_ID);
        a.recycle();
    }

    public Preference findPreference(int id) {
        if (this.id == id) {
            return this;
        }
        for (int i = 0; i < getPreferenceCount(); i++) {
            android.preference.Preference child = getPreference(i);
            Preference found = child instanceof Preference ? ((Preference) child).findPreference(id) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // Dependencies are looked up from the top of this hierarchy, which its activity does not register.
    @Override
    protected android.preference.Preference findPreferenceInHierarchy(String key) {
        PreferenceGroup top = this;
        while (top.getParent() != null) {
            top = top.getParent();
        }
        return top.findPreference(key);
    }

    @Override
    public OnPreferenceChangeListener getOnPreferenceChangeListener() {
        return (OnPreferenceChangeListener) super.getOnPreferenceChangeListener();
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        return PreferenceManager.wrap(super.getSharedPreferences());
    }

    // Attached once, as in the library: the framework attaches each preference as it inflates it, and again
    // when PreferenceActivity moves it to its own screen under the same manager.
    @Override
    protected final void onAttachedToHierarchy(android.preference.PreferenceManager preferenceManager) {
        if (getPreferenceManager() != preferenceManager) {
            onAttachedToHierarchy(new PreferenceManager(preferenceManager));
        }
    }

    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager.manager);
    }
}
