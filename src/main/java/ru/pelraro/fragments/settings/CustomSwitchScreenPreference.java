/*
 * Push-filter switch screen that keeps a set of selected integer IDs in shared preferences and
 * shows them as a checkable list in its dialog. Three keys read from XML attributes name the list
 * of services, the live selection and a backup copy; the constructor reads them, may roll the
 * selection back, then installs the change handler. Turning the switch on or off, or dismissing
 * the dialog with changes, writes the backup first and the new selection second, so
 * restoreSelection can return to the set in force before the last save when sending is not
 * possible. An already_send flag, cleared in onClick and set on dismiss or after a successful
 * change, keeps onDismiss from sending the same settings twice.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.preference.SwitchScreenPreference;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.Switch;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.MiscUtils;

public class CustomSwitchScreenPreference extends SwitchScreenPreference {

    /**
     * Handles the switch turning on or off; returning false leaves the switch at its old value.
     */
    private static class PreferenceChangeHandler implements OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            CustomSwitchScreenPreference pref = (CustomSwitchScreenPreference) preference;
            SharedPreferences pushScreenPrefs = preference.getSharedPreferences();
            boolean isSuccess = true;
            BaseAdapter adapter = (BaseAdapter) pref.getRootAdapter();
            // Two checks run before anything changes: with no network the user is told so, and
            // when b.h returns false push is reported unavailable; either way the change is
            // refused and nothing is stored.
            if (!MiscUtils.isNetworkAvailable(preference.getContext())) {
                BaseSettingsActivity.notifyNoNetwork(preference.getContext());
                isSuccess = false;
            } else if (!com.google.android.gcm.b.h(preference.getContext())) {
                BaseSettingsActivity.notifyPushUnavailable(preference.getContext());
                isSuccess = false;
            } else {
                // Turning on resets the adapter selection and sets its changed flag; turning off
                // empties the adapter's selected list and leaves the flag alone.
                if ((Boolean) newValue) {
                    pref.selectAllItems(adapter);
                    pref.setAllChecked(true);
                } else {
                    pref.clearAdapterSelection(adapter);
                }
                // Records which screen changed last, which restoreStateIfNeeded compares with
                // getKey() when deciding whether to roll back.
                pushScreenPrefs.edit().putString("push_settings_last_modified_screen",
                        pref.getKey()).commit();
                // Order matters: backupSelection copies the stored live set to savedIdsKey before
                // saveSelection overwrites it from the adapter, so the backup keeps the previous
                // set.
                pref.backupSelection();
                pref.saveSelection();
                pref.updateDialogVisibility((Boolean) newValue);
                BaseSettingsActivity.sendPushSettings(preference.getContext(), (Boolean) newValue);

            }

            // Only a change that passed both checks marks the settings as sent, so a later
            // onDismiss does not send them again.
            if (isSuccess) {
                pushScreenPrefs.edit().putBoolean("already_send",
                        true).commit();
            }
            return isSuccess;

        }
    }

    /**
     * Attribute 0: name of the JSON array, inside the stored services object, that supplies the
     * list rows.
     */
    private String serviceListKey;

    /**
     * Attribute 1: preference key of the live set of selected IDs.
     */
    private String selectedIdsKey;

    /**
     * Attribute 2: preference key of the backup set that restoreSelection copies back.
     */
    private String savedIdsKey;

    /**
     * Attribute 3: text shown in the dialog while the switch is off.
     */
    protected String emptyText;

    /**
     * Attributes must be read before restoreStateIfNeeded, because the roll-back uses the keys
     * they set; a subclass that overrides readAttributes gets its own state ready in time for the
     * same reason.
     */
    public CustomSwitchScreenPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
        restoreStateIfNeeded();

        setOnPreferenceChangeListener(new PreferenceChangeHandler());

    }

    /**
     * Reads four string attributes by index from PREFERENCE_ATTRS; a missing attribute yields
     * null. The TypedArray is recycled in finally even if reading throws.
     */
    protected void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs,
                    R.styleable.PREFERENCE_ATTRS, 0,
                    0);
            serviceListKey = a.getString(0);
            selectedIdsKey = a.getString(1);
            savedIdsKey = a.getString(2);
            emptyText = a.getString(3);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    /**
     * Inflates the filter header and adds it to the list ahead of super.bind.
     */
    @Override
    public void bind(ListView to) {
        final View header = LayoutInflater.from(getContext())
                .inflate(R.layout.push_filter_header, null);
        header.setOnClickListener(null);
        to.addHeaderView(header);
        super.bind(to);
    }

    /**
     * When the superclass adapter has no rows, a freshly built adapter from onCreateRootAdapter is
     * returned instead; callers cast the result to the type they expect, so overrides of
     * onCreateRootAdapter must match those casts.
     */
    @Override
    public ListAdapter getRootAdapter() {
        ListAdapter adapter = super.getRootAdapter();
        return adapter.getCount() == 0 ? onCreateRootAdapter() : adapter;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // Sends only when the network is up, b.h passes, nothing was sent since the last click and
        // the adapter flags changes; the backup-then-save order matches the change handler, and
        // the push switch state is read with a default of true.
        final SharedPreferences pushScreenPrefs = getSharedPreferences();

        final boolean alreadySent = pushScreenPrefs.getBoolean("already_send",
                false);

        if (MiscUtils.isNetworkAvailable(getContext()) && !alreadySent
                && com.google.android.gcm.b.h(getContext()) && hasCheckedItems()) {
            backupSelection();
            saveSelection();
            pushScreenPrefs.edit().putString("push_settings_last_modified_screen",
                    getKey()).commit();
            final boolean isChecked = pushScreenPrefs.getBoolean("push",
                    true);
            BaseSettingsActivity.sendPushSettings(getContext(), isChecked);
        } else if ((!MiscUtils.isNetworkAvailable(getContext()) ||
                !com.google.android.gcm.b.h(getContext())) && hasCheckedItems()) {

            // Offline or with b.h failing, pending changes are dropped by rolling back to the
            // backup set; with no changes nothing is touched.
            restoreSelection();
        }
        // Both branches end here: changed flags are cleared and the settings count as sent until
        // the next click, so a second dismiss does not resend.
        setAllChecked(false);
        pushScreenPrefs.edit().putBoolean("already_send",
                true).commit();
        super.onDismiss(dialog);
    }

    /**
     * True when the stored live set under selectedIdsKey is non-empty; a missing key counts as
     * empty.
     */
    boolean hasSelectedItems() {
        return !PreferenceManager.getDefaultSharedPreferences(getContext())
                .getIntSet(selectedIdsKey, Collections.<Integer> emptySet()).isEmpty();
    }

    /**
     * Clearing already_send on each click lets the dialog it opens send once on dismiss; the list
     * or the empty text is shown to match the switch.
     */
    @Override
    protected void onClick() {
        super.onClick();
        updateDialogVisibility(isChecked());
        getSharedPreferences().edit().putBoolean("already_send",
                false).commit();

    }

    /**
     * Does nothing until the dialog exists. With the switch on, the list shows and the adapter
     * redraws; off, the list hides and the empty text shows.
     */
    final void updateDialogVisibility(boolean isChecked) {
        if (getDialog() != null) {
            final View contentView = getDialog().getWindow().getDecorView();
            final ListView list = (ListView) contentView.findViewById(android.R.id.list);
            final TextView emptyView = (TextView) contentView.findViewById(R.id.empty);
            final BaseAdapter adapter = (BaseAdapter) getRootAdapter();
            emptyView.setText(emptyText);
            if (isChecked) {
                list.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            } else {
                list.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Keeps the switch inside an open dialog and the list rows in step with the enabled state of
     * this preference.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        final Dialog dialog = getDialog();
        if (dialog != null) {
            final View switchWidget = dialog.findViewById(R.id.switchWidget);
            if (switchWidget != null) {
                ((Switch) switchWidget).setEnabled(enabled);
            }
        }

        applyEnabledState(enabled);
    }

    /**
     * Builds a name-to-ID map from the object stored under push_social_networks_and_services_id,
     * taking the array named by serviceListKey. TreeMap orders rows by name and a repeated name
     * keeps the last ID. No stored object gives an empty map; a JSON error is printed and leaves
     * the entries read before it. Example: [{name b, id 2}, {name a, id 1}] yields a to 1, b to 2.
     */
    private Map<String, Integer> loadServices() {
        Map<String, Integer> socialNetworkMap = new TreeMap<String, Integer>();
        SharedPreferences defSharedPref = PreferenceManager.getDefaultSharedPreferences(
                getContext());
        try {
            JSONObject serviceObject = defSharedPref.getJSONObject(
                    "push_social_networks_and_services_id",
                    null);
            if (serviceObject != null) {
                JSONArray socialObject = serviceObject.getJSONArray(
                        serviceListKey);
                for (int i = 0; i < socialObject.length(); i++) {
                    JSONObject tmpFilter = (JSONObject) socialObject.get(i);
                    socialNetworkMap.put(tmpFilter.getString("name"),
                            tmpFilter.getInt("id"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return socialNetworkMap;
    }

    /**
     * Rolls back only when state_need_restored is set and this screen was the last one changed;
     * the flag is then cleared and already_send reset so the restored state may be sent again.
     */
    private void restoreStateIfNeeded() {
        final SharedPreferences pushScreenPrefs = PreferenceManager.getDefaultSharedPreferences(
                getContext());
        final boolean restoreStateNeeded = pushScreenPrefs
                .getBoolean("state_need_restored", false);
        final String pushScreenModified = pushScreenPrefs.getString(
                "push_settings_last_modified_screen", null);
        if (restoreStateNeeded && pushScreenModified != null
                && pushScreenModified.equals(getKey())) {

            restoreSelection();

            pushScreenPrefs.edit().putBoolean("state_need_restored",
                    false).commit();

            pushScreenPrefs.edit().putBoolean("already_send",
                    false).commit();
        }
    }

    /**
     * Casts the root adapter to FilterListAdapter; subclasses whose root adapter differs override
     * this.
     */
    protected void applyEnabledState(boolean enabled) {
        final FilterListAdapter adapter = (FilterListAdapter) getRootAdapter();
        adapter.setEnabled(enabled);
    }

    /**
     * Rows come from loadServices, and the initial selection is the stored live set copied into a
     * list.
     */
    @Override
    protected ListAdapter onCreateRootAdapter() {
        final SharedPreferences defParferencec = PreferenceManager.getDefaultSharedPreferences(
                getContext());
        final Set<Integer> selectedIds = defParferencec.getIntSet(
                selectedIdsKey, Collections.<Integer> emptySet());
        return new FilterListAdapter(getContext(), loadServices(), new ArrayList(
                selectedIds));

    }

    /**
     * Copies the backup set to the live key, resets already_send, derives the switch state from
     * whether that set is empty and writes it under getKey(), then replaces the adapter's selected
     * items. Example: backup {3, 7} makes the live set {3, 7} and turns the switch on; an empty
     * backup turns it off.
     */
    protected void restoreSelection() {
        final SharedPreferences pushScreenPrefs = PreferenceManager.getDefaultSharedPreferences(
                getContext());
        final Set<Integer> restored = pushScreenPrefs.getIntSet(
                savedIdsKey, Collections.<Integer> emptySet());
        pushScreenPrefs.edit().putIntSet(selectedIdsKey, restored)
                .commit();
        pushScreenPrefs.edit().putBoolean("already_send", false).commit();
        final boolean isChecked = hasSelectedItems();
        pushScreenPrefs.edit().putBoolean(getKey(), isChecked).commit();
        setChecked(isChecked);
        final List restoredItems = ((FilterListAdapter) getRootAdapter()).getSelectedItems();
        restoredItems.clear();
        restoredItems.addAll(restored);
    }

    /**
     * Copies the live set to savedIdsKey; an absent live set is backed up as empty.
     */
    protected void backupSelection() {
        final SharedPreferences pushScreenPrefs = getSharedPreferences();
        final Set<Integer> selectedIds = pushScreenPrefs.getIntSet(
                selectedIdsKey, Collections.<Integer> emptySet());
        pushScreenPrefs.edit().putIntSet(savedIdsKey, selectedIds)
                .commit();
    }

    /**
     * Writes the adapter's selected items as the live set; duplicates in the list collapse in the
     * HashSet.
     */
    protected void saveSelection() {
        final SharedPreferences pref = getSharedPreferences();
        final List selectedItems = ((FilterListAdapter) getRootAdapter()).getSelectedItems();
        pref.edit().putIntSet(selectedIdsKey, new HashSet(selectedItems))
                .commit();
    }

    protected void selectAllItems(BaseAdapter adapter) {
        final FilterListAdapter filterAdapter = (FilterListAdapter) adapter;
        filterAdapter.resetSelection();
        filterAdapter.notifyDataSetChanged();
    }

    protected void clearAdapterSelection(BaseAdapter adapter) {
        final FilterListAdapter filterAdapter = (FilterListAdapter) adapter;
        filterAdapter.getSelectedItems().clear();
    }

    /**
     * Reports the adapter's data-changed flag, the one setAllChecked sets and clears.
     */
    protected boolean hasCheckedItems() {
        return ((FilterListAdapter) getRootAdapter()).isDataChanged();
    }

    protected void setAllChecked(boolean isChecked) {
        ((FilterListAdapter) getRootAdapter()).setDataChanged(isChecked);
    }

    /**
     * Reports a single child, and getPreference returns a new blank Preference whatever the index.
     */
    @Override
    public int getPreferenceCount() {
        return 1;
    }

    @Override
    public Preference getPreference(int index) {
        return new Preference(getContext());
    }
}
