/*
 * Checks SettingsActivity under Robolectric. Clicking the snippets row on screen must change what
 * BaseSettingsActivity.isSnippetsEnabled reads, and the signature screen must hold one entry per
 * signed-in account.
 */
package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.StandInServer;
import ru.pelraro.StandInTest;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends StandInTest {

    @Test
    public void aSettingChangedOnTheScreenIsWhatTheAppReads() {
        // Starting state: snippets on, and the push filtration summary shows the no string.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(BaseSettingsActivity.isSnippetsEnabled(activity));
        assertEquals(activity.getString(R.string.no),
                activity.getPreferenceScreen().findPreference(R.id.push_filtration_screen).getSummary());

        ListView list = activity.findViewById(android.R.id.list);
        // Walks the adapter rather than child views, so no layout is needed; only the row whose
        // preference key matches is clicked, as a tap would.
        for (int i = 0; i < list.getCount(); i++) {
            if ("prefs_key_appearance_snippets".equals(((android.preference.Preference) list.getItemAtPosition(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        // The click must reach the stored setting that isSnippetsEnabled reads, not only the
        // screen.
        assertFalse(BaseSettingsActivity.isSnippetsEnabled(activity));
    }

    /** The signature screen lists each account once. */
    @Test
    public void theSignatureScreenListsEachAccountOnce() throws Exception {
        StandInServer.signIn(app, "alice@pelraro.ru", "alice-pass");
        StandInServer.signIn(app, "bob@pelraro.ru", "bob-pass");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SubscriptPreferenceScreen signatures = (SubscriptPreferenceScreen) activity.findPreference("subscript");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < signatures.getPreferenceCount(); i++) {
            titles.add(signatures.getPreference(i).getTitle().toString());
        }
        // List equality checks order and length, so a duplicated or missing account fails; titles
        // come in sign-in order.
        assertEquals(List.of("alice@pelraro.ru", "bob@pelraro.ru"), titles);
    }
}
