// Stand-in for the HoloEverywhere library: an activity listing the preferences inflated from XML resources.
package org.holoeverywhere.preference;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.ListView;

public abstract class PreferenceActivity extends Activity implements AdapterView.OnItemClickListener {
    private android.preference.PreferenceManager manager;
    private PreferenceScreen screen;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = new android.preference.PreferenceManager(this, 100);
        listView = new ListView(this, null);
        listView.setId(android.R.id.list);
        setContentView(listView);
    }

    // The framework inflates the children under a root of its own; they move to this activity's screen.
    public void addPreferencesFromResource(int preferencesResId) {
        android.preference.PreferenceScreen inflated = manager.inflateFromResource(this, preferencesResId,
                manager.createPreferenceScreen(this));
        if (screen == null) {
            screen = new PreferenceScreen(this, null);
            screen.onAttachedToHierarchy(manager);
        }
        while (inflated.getPreferenceCount() > 0) {
            android.preference.Preference preference = inflated.getPreference(0);
            inflated.removePreference(preference);
            screen.addPreference(preference);
        }
        screen.bind(listView);
        listView.setOnItemClickListener(this);
    }

    public PreferenceScreen getPreferenceScreen() {
        return screen;
    }

    public Preference findPreference(CharSequence key) {
        return screen == null ? null : (Preference) screen.findPreference(key);
    }

    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        screen.onItemClick(parent, view, position, id);
        Object item = parent.getItemAtPosition(position);
        if (item instanceof Preference) {
            onPreferenceTreeClick(screen, (Preference) item);
        }
    }
}
