/*
 * Builds the settings screen from the preference XML and keeps the summaries of the push,
 * filtration, privacy and border entries in step with stored values. It also starts the contacts
 * service whenever address-book sync is toggled. onResume registers the activity as a
 * shared-preference listener and refreshes every summary, and onPause unregisters it, so live
 * summary updates run only while the screen is in front. Nested PreferenceScreens open as dialogs
 * whose action bar gets an Up arrow and whose content gets the same foreground overlay as the
 * activity. handleStateAction locks or unlocks the four push switch screens by state code, and one
 * code also reloads the preferences and replays the last-modified switch.
 */
package ru.pelraro.fragments.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.app.ActionBar;
import com.android.internal.widget.ActionBarView;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.my.mail.R;

import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.preference.CheckBoxPreference;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.PreferenceScreen;
import org.holoeverywhere.preference.SwitchScreenPreference;
import org.holoeverywhere.widget.Switch;
import org.json.JSONObject;

import ru.pelraro.MailApplication;
import ru.pelraro.syncadapter.SystemContactsManagerService;

public class SettingsActivity extends BaseSettingsActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates the preference tree first. Every later findPreference lookup in this class
        // casts and uses its result without a null check, so it relies on these keys being
        // declared in this resource.
        addPreferencesFromResource(R.xml.preference);
        initPreferences();
        // Only takes effect when the content view is a FrameLayout; see applyOverlay.
        applyOverlay(this, findViewById(android.R.id.content));
        setupActionBar();
    }

    private void setupActionBar() {
        // On API 11 and newer with a native action bar, the platform Up flag is used. Otherwise
        // the support action bar gets the Up and title display options.
        if (Build.VERSION.SDK_INT >= 11 && getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            getSupportActionBar().setDisplayOptions(
                    ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so onSharedPreferenceChanged runs only
        // while the activity is resumed. refreshPushSettings then catches up on changes made while
        // paused.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        refreshPushSettings();
        ((MailApplication) getApplication()).getLifecycleHandler().activityResumed(this);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                                         Preference preference) {
        // The result of super is ignored and false is always returned, even after a nested
        // screen's dialog has been decorated.
        super.onPreferenceTreeClick(preferenceScreen, preference);
        if (preference instanceof PreferenceScreen)
            showScreenDialog((PreferenceScreen) preference);
        return false;
    }

    /**
     * Does nothing when the nested screen has no dialog. Otherwise it adds an Up arrow to the
     * dialog's action bar and the overlay drawable to its content view.
     */
    public void showScreenDialog(PreferenceScreen preference) {
        Dialog nestedDialog = preference.getDialog();
        if (nestedDialog != null) {
            if (Build.VERSION.SDK_INT >= 11
                    && nestedDialog.getActionBar() != null) {
                nestedDialog.getActionBar().setDisplayHomeAsUpEnabled(true);
            } else {
                // Used below API 11, or when the dialog has no native action bar: the view with id
                // action_bar is cast to ActionBarView to set the same Up and title flags.
                View actionBarView = nestedDialog.findViewById(R.id.action_bar);
                if (actionBarView != null) {
                    ((ActionBarView) actionBarView).setDisplayOptions(
                            ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
                }
            }
            applyOverlay(this, nestedDialog.getWindow().findViewById(
                    android.R.id.content));
        }
    }

    /**
     * Sets preference_overlay as the foreground of widget only when it is a FrameLayout; any other
     * view, or null, is left unchanged.
     */
    public static void applyOverlay(Context context, View widget) {
        if (widget instanceof FrameLayout) {
            ((FrameLayout) widget).setForeground(context.getResources()
                    .getDrawable(R.drawable.preference_overlay));
        }
    }

    /**
     * Recomputes all four summaries from the stored values, then locks the push entry when
     * isPushSettingsLocked returns true.
     */
    private void refreshPushSettings() {
        updatePushSummary();
        updateFiltrationSummaries();
        updatePrivacySummary();
        updateBorderSummary();
        if (isPushSettingsLocked()) {
            Preference pushPreference = findPreference("push");
            lockPreference(pushPreference);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        ((MailApplication) getApplication()).getLifecycleHandler().activityPaused(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((MailApplication) getApplication()).getLifecycleHandler().activityStopped();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // contains matches any key with push_filtration in it, such as
        // push_filtration_social_screen, while the other branches need an exact match. Keys that
        // match no branch are ignored.
        if (key.contains("push_filtration")) {
            updateFiltrationSummaries();
        } else if (key.equals("push_privacy_sender")
                || key.equals("push_privacy_subject")) {
            updatePrivacySummary();
        } else if (key.equals("push_border_all_time")
                || key.equals("push_border_from")
                || key.equals("push_border_to")) {
            updateBorderSummary();
        } else if (key.equals("addressbook_sync")) {
            syncAddressBook(sharedPreferences);
        }
    }

    private void syncAddressBook(SharedPreferences sharedPreferences) {
        // A missing addressbook_sync value defaults to the prefs_addressbook_sync boolean
        // resource. True maps to the enable_merge_local_contacts action and false to
        // disable_merge_local_contacts, and the service is started with that action.
        String action = sharedPreferences.getBoolean(
                "addressbook_sync",
                getResources().getBoolean(R.bool.prefs_addressbook_sync)) ? "enable_merge_local_contacts"
                : "disable_merge_local_contacts";
        Intent syncServiceIntent = new Intent(SettingsActivity.this, SystemContactsManagerService.class).setAction(action);
        startService(syncServiceIntent);
    }

    private void updatePushSummary() {
        // Defaults to true, so an unset push value is passed to getStateSummary as on.
        boolean needShowPush = getPreferenceScreen().getSharedPreferences()
                .getBoolean("push", true);
        PreferenceScreen screen = (PreferenceScreen) findPreference("push");
        screen.setSummary(getStateSummary(needShowPush, this));
    }

    /**
     * Each of the three switch screens gets its own summary, and the parent filtration screen is
     * summarised as on when any one of them is on. For example, folder false, social true and
     * coupon false give true for the parent.
     */
    private void updateFiltrationSummaries() {
        boolean folderSummary = getPreferenceScreen().getSharedPreferences()
                .getBoolean("push_filtration_folder_screen",
                        false);
        boolean socialSummary = getPreferenceScreen()
                .getSharedPreferences()
                .getBoolean(
                        "push_filtration_social_screen",
                        false);
        boolean couponSummary = getPreferenceScreen()
                .getSharedPreferences()
                .getBoolean("push_filtration_coupon_screen",
                        false);

        // The parent screen is found by resource id, the three children by key.
        PreferenceScreen push_filtration_screen = (PreferenceScreen) getPreferenceScreen()
                .findPreference(R.id.push_filtration_screen);
        FoldersSwitchScreenPreference folder_screen = (FoldersSwitchScreenPreference) findPreference("push_filtration_folder_screen");
        SwitchScreenPreference socnet_screen = (SwitchScreenPreference) findPreference("push_filtration_social_screen");
        SwitchScreenPreference coupon_screen = (SwitchScreenPreference) findPreference("push_filtration_coupon_screen");

        folder_screen.setSummary(getStateSummary(folderSummary, this));
        socnet_screen.setSummary(getStateSummary(socialSummary, this));
        coupon_screen.setSummary(getStateSummary(couponSummary, this));
        push_filtration_screen.setSummary(getStateSummary(folderSummary || socialSummary
                || couponSummary, this));

        // Social and coupon switches are disabled when no push_social_networks_and_services_id
        // JSON object is stored. This method only ever disables them; it never sets them enabled.
        JSONObject socialObject = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getJSONObject("push_social_networks_and_services_id", null);

        if (socialObject == null) {
            socnet_screen.setEnabled(false);
            coupon_screen.setEnabled(false);
        }
    }

    private void updatePrivacySummary() {
        PreferenceScreen push = (PreferenceScreen) findPreference("push");
        PreferenceScreen screen = (PreferenceScreen) findPreference("push_privacy_screen");
        screen.setSummary(getStateSummary(isPrivacyEnabled(getPreferenceScreen()
                .getSharedPreferences()), this));
        // Notifies the adapter behind the push screen's list so the new privacy summary is redrawn
        // there.
        BaseAdapter adapter = (BaseAdapter) push.getRootAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * True when either the sender or the subject privacy flag is set; both default to false.
     */
    public static boolean isPrivacyEnabled(SharedPreferences preferences) {
        return preferences.getBoolean("push_privacy_sender", false)
                || preferences.getBoolean("push_privacy_subject", false);
    }

    /**
     * Follows the same pattern as updatePrivacySummary, with the text built by getBorderSummary
     * from the shared preferences.
     */
    private void updateBorderSummary() {
        PreferenceScreen push = (PreferenceScreen) findPreference("push");
        PreferenceScreen screen = (PreferenceScreen) findPreference("push_border_screen");
        screen.setSummary(getBorderSummary(getPreferenceScreen()
                .getSharedPreferences(), this));
        BaseAdapter adapter = (BaseAdapter) push.getRootAdapter();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void handleStateAction(int state, Bundle saved) {
        SwitchScreenPreference mainPreference = (SwitchScreenPreference) findPreference("push");
        SwitchScreenPreference filtrationPreference = (SwitchScreenPreference) findPreference("push_filtration_folder_screen");
        SwitchScreenPreference filtrationSocialPreference = (SwitchScreenPreference) findPreference("push_filtration_social_screen");
        SwitchScreenPreference filtrationCouponPreference = (SwitchScreenPreference) findPreference("push_filtration_coupon_screen");
        // 111 locks the four push switch screens, 122 unlocks them, and 133 unlocks them and then
        // reloads. Any other value does nothing.
        switch (state) {
            case 111:
                lockPreference(mainPreference);
                lockPreference(filtrationPreference);
                lockPreference(filtrationSocialPreference);
                lockPreference(filtrationCouponPreference);
                break;
            case 122:
                unlockPreference(mainPreference);
                unlockPreference(filtrationPreference);
                unlockPreference(filtrationSocialPreference);
                unlockPreference(filtrationCouponPreference);
                break;
            case 133:
                unlockPreference(mainPreference);
                unlockPreference(filtrationPreference);
                unlockPreference(filtrationSocialPreference);
                unlockPreference(filtrationCouponPreference);
                // Order matters here: the last-modified entry's change listener is captured before
                // reloadPreferences runs. The switch is then replayed, and refreshLastModified
                // re-attaches the captured listener.
                saveChangeListener();
                reloadPreferences();
                restoreLastModifiedScreen();
                refreshLastModified();
                break;
            default:
                break;
        }
    }

    /**
     * Looks up the entry whose key is stored under push_settings_last_modified_screen and keeps
     * its change listener in lastChangeListener.
     */
    private void saveChangeListener() {
        SharedPreferences preferences = getDefaultSharedPreferences();
        Preference lastModifiedPreference = findPreference(preferences.getString(
                "push_settings_last_modified_screen", null));
        lastChangeListener = lastModifiedPreference.getOnPreferenceChangeListener();
    }

    private void restoreLastModifiedScreen() {
        SharedPreferences preferences = getDefaultSharedPreferences();
        String lastModifiedTag = preferences.getString("push_settings_last_modified_screen", null);
        // Returns early when no key is stored or no entry has that key.
        if (lastModifiedTag == null || findPreference(lastModifiedTag) == null)
            return;
        Preference lastModifiedPreference = findPreference(lastModifiedTag);
        // For the push, social, coupon and folder keys, the switch is toggled and the matching
        // summary refreshed. Any other key is ignored.
        if (lastModifiedTag.equals("push")) {
            toggleSwitchScreen((SwitchScreenPreference) lastModifiedPreference);
            updatePushSummary();
        } else if (lastModifiedTag
                .equals("push_filtration_social_screen")) {
            toggleSwitchScreen((SwitchScreenPreference) lastModifiedPreference);
            updateFiltrationSummaries();
        } else if (lastModifiedTag
                .equals("push_filtration_coupon_screen")) {
            toggleSwitchScreen((SwitchScreenPreference) lastModifiedPreference);
            updateFiltrationSummaries();
        } else if (lastModifiedTag
                .equals("push_filtration_folder_screen")) {
            toggleSwitchScreen((SwitchScreenPreference) lastModifiedPreference);
            updateFiltrationSummaries();
        }
    }

    private void refreshLastModified() {
        bindPreferenceListeners();
        bindFiltrationListeners();
    }

    private void bindFiltrationListeners() {
        Preference folders_preference = findPreference("push_filtration_folder_screen");
        Preference socnet_preference = findPreference("push_filtration_social_screen");
        Preference coupon_preference = findPreference("push_filtration_coupon_screen");
        // All three filtration switch screens receive the single listener captured by
        // saveChangeListener, whichever screen it came from.
        folders_preference.setOnPreferenceChangeListener(lastChangeListener);
        socnet_preference.setOnPreferenceChangeListener(lastChangeListener);
        coupon_preference.setOnPreferenceChangeListener(lastChangeListener);
    }

    private void toggleCheckBox(CheckBoxPreference pref) {
        pref.setChecked(pref.isChecked() ? false : true);
    }

    private void toggleSwitchScreen(SwitchScreenPreference pref) {
        if (pref == null)
            return;
        CustomSwitchScreenPreference customPref = null;
        // push has its checked state flipped directly. Every other key must belong to a
        // CustomSwitchScreenPreference, whose restoreSelection is used instead of a flip.
        if (!pref.getKey().equals("push")) {
            customPref = (CustomSwitchScreenPreference) pref;
            customPref.restoreSelection();
        } else
            pref.setChecked(pref.isChecked() ? false : true);
        Dialog dialog = pref.getDialog();
        // When the screen has a dialog, its switchWidget is set to match the preference, and
        // custom screens also update their dialog visibility.
        if (dialog != null) {
            if (customPref != null)
                customPref.updateDialogVisibility(customPref.isChecked());
            View switchWidget = dialog.findViewById(R.id.switchWidget);
            if (switchWidget != null)
                ((Switch) switchWidget).setChecked(pref.isChecked());
        }
    }
}
