package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.my.mail.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void aSettingChangedOnTheScreenIsWhatTheAppReads() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(BaseSettingsActivity.isSnippetsEnabled(activity));
        assertEquals(activity.getString(R.string.no),
                activity.getPreferenceScreen().findPreference(R.id.push_filtration_screen).getSummary());

        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if ("prefs_key_appearance_snippets".equals(((android.preference.Preference) list.getItemAtPosition(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        assertFalse(BaseSettingsActivity.isSnippetsEnabled(activity));
    }
}
