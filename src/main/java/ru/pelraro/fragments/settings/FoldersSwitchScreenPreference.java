/*
 * Per-account variant of the push filter switch screen, listing mail folders. Its maps are built
 * in readAttributes, which the base constructor calls before its own roll-back, and the
 * constructor then starts an asynchronous folder query whose result fills the folder name-to-ID
 * maps and the in-memory selected lists. Preferences store, per account, the IDs of folders
 * switched off, under push_filtration_folder_set_ plus the login, with a backup under the same key
 * plus _reserved; the in-memory lists hold the complement. The root adapter is a composite with
 * one section per account, in the order the maps were built, and every loop over sections relies
 * on that order.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.my.mail.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.adapter.CompositeAdapter;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class FoldersSwitchScreenPreference extends CustomSwitchScreenPreference {

    /**
     * Builds the two preference keys for one login; for login user they are
     * push_filtration_folder_set_user and push_filtration_folder_set_user_reserved.
     */
    private static class AccountKeys {
        private final static String RESERVED_SUFFIX = "_reserved";

        private final String selectionKey;

        private final String reservedKey;

        public AccountKeys(final String accountName) {
            selectionKey = "push_filtration_folder_set_" + accountName;
            reservedKey = "push_filtration_folder_set_" + accountName + RESERVED_SUFFIX;
        }

        public String getSelectionKey() {
            return selectionKey;
        }

        public String getReservedKey() {
            return reservedKey;
        }

    }

    /**
     * Composite list with one titled section per account.
     */
    private class FoldersAdapter extends CompositeAdapter {

        public FoldersAdapter(final Context context) {
            super(context);
        }

        /**
         * Reuses convertView when given and sets its title to the section name, which is the
         * account login.
         */
        @Override
        protected View getHeaderView(String sectionName, int sectionPosition,
                View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.preference_header,
                        parent, false);
            }
            final TextView title = (TextView) convertView.findViewById(R.id.title);
            title.setText(sectionName);
            return convertView;

        }

        /**
         * Refreshes each account section before the composite itself, so section rows are current
         * when it redraws.
         */
        @Override
        public void notifyDataSetChanged() {
            notifyAccountAdapters();
            super.notifyDataSetChanged();
        }

        /**
         * Takes section i to exist for every account index up to the account count.
         */
        private void notifyAccountAdapters() {
            DataManager dataManager = ((MailApplication) getContext()
                    .getApplicationContext()).getDataManager();
            for (int i = 0; i < dataManager.getAccounts().size(); i++) {
                ((BaseAdapter) getAdapter(i)).notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives the folder query result on completion; only the QUERY_FOLDERS token is handled.
     */
    private class FolderQueryHandler extends AsyncDbHandler {

        @Override
        protected void onQueryComplete(int token, Object cookie, List<?> result) {
            switch (token) {
            case QUERY_FOLDERS:
                List<MailBoxFolder> folders = (List<MailBoxFolder>) result;
                // Folders of accounts not in the map are skipped; within one account a repeated
                // folder name keeps the last ID.
                for (final MailBoxFolder folder : folders) {
                    final Map<String, Integer> folderIds = accountFolderIds.get(folder
                            .getAccountName());
                    if (folderIds != null) {
                        folderIds.put(folder.getName(FoldersSwitchScreenPreference.this.getContext()),
                                folder.getId().intValue());
                    }
                }
                // Selections can only be derived once folder IDs are known, so they are applied
                // before the dialog and adapter are refreshed.
                applyAccountSelections();
                updateDialogVisibility(isChecked());
                ((BaseAdapter) getRootAdapter()).notifyDataSetChanged();
                break;
            default:
                break;
            }
        }

        /**
         * Appends to each account's selected list every known folder ID minus the stored off set.
         * Example: folders {1, 2, 3} with stored {2} add [1, 3].
         */
        private void applyAccountSelections() {
            final SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(FoldersSwitchScreenPreference.this.getContext());
            final DataManager dataManager = ((MailApplication) FoldersSwitchScreenPreference.this
                    .getContext().getApplicationContext()).getDataManager();
            for (final MailboxProfile account : dataManager.getAccounts()) {
                final List<Integer> selectedIds = accountSelectedIds.get(account.getLogin());
                final Set<Integer> folderIds = pref.getIntSet(
                        accountKeys.get(account.getLogin()).getSelectionKey(),
                        Collections.<Integer> emptySet());
                selectedIds.addAll(accountFolderIds.get(account.getLogin()).values());
                selectedIds.removeAll(folderIds);
            }
        }
    }

    /**
     * Token that matches the folder query to its result in onQueryComplete.
     */
    private static final int QUERY_FOLDERS = 1;

    /**
     * Account login to folder name-to-ID map; insertion order keeps accounts as DataManager lists
     * them and folders in query order, by index.
     */
    private Map<String, Map<String, Integer>> accountFolderIds;

    /**
     * Account login to its preference keys.
     */
    private Map<String, AccountKeys> accountKeys;

    /**
     * Account login to the list of selected folder IDs, the complement of the stored off set.
     */
    private Map<String, List<Integer>> accountSelectedIds;

    /**
     * By now the base constructor has built the maps through readAttributes; the query fills them
     * later, on completion.
     */
    public FoldersSwitchScreenPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        queryFolders();
    }

    /**
     * Maps are built here, not in the constructor, because the base constructor runs
     * restoreStateIfNeeded, which may call restoreSelection and needs them. Initializers on these
     * fields would run after the base constructor and replace the maps.
     */
    @Override
    protected void readAttributes(Context context, AttributeSet attrs) {
        super.readAttributes(context, attrs);
        initAccountMaps();
    }

    /**
     * Keys every map by login from DataManager; an account absent at this point has no entry and
     * no loop over these keys covers it.
     */
    private void initAccountMaps() {
        final DataManager dataManager = ((MailApplication) getContext().getApplicationContext())
                .getDataManager();
        accountFolderIds = new LinkedHashMap<String, Map<String, Integer>>();
        accountKeys = new HashMap<String, AccountKeys>();
        accountSelectedIds = new HashMap<String, List<Integer>>();
        for (final MailboxProfile account : dataManager.getAccounts()) {
            accountFolderIds.put(account.getLogin(), new LinkedHashMap<String, Integer>());
            accountSelectedIds.put(account.getLogin(), new ArrayList<Integer>());
            accountKeys.put(account.getLogin(), new AccountKeys(account.getLogin()));
        }
    }

    /**
     * Queries folders other than four fixed _id values, ordered ascending by the index column; if
     * building the condition throws, the error is printed and the query still starts.
     */
    private void queryFolders() {
        final Dao folderDao = MailContentProvider.getFoldersDao(getContext());
        final QueryBuilder folderQb = folderDao.queryBuilder();
        AsyncDbHandler dbHandler = new FolderQueryHandler();
        final Where where = folderQb.where();
        try {
            where.and(
                    where.ne("_id", Integer.valueOf(500001)),
                    where.ne("_id", Integer.valueOf(500000)),
                    where.ne("_id", Integer.valueOf(950)),
                    where.ne("_id", Integer.valueOf(500002)));

        } catch (SQLException e) {

            e.printStackTrace();
        }
        folderQb.orderBy("index", true);
        dbHandler.startQuery(folderDao, folderQb, QUERY_FOLDERS, null);
    }

    /**
     * Adds one section per account in map order, each a FilterListAdapter over that account's
     * folder map and its list from accountSelectedIds.
     */
    @Override
    protected ListAdapter onCreateRootAdapter() {
        FoldersAdapter adapter = new FoldersAdapter(getContext());

        for (final String accountName : accountFolderIds.keySet()) {
            final Map<String, Integer> folderIds = accountFolderIds.get(accountName);
            final List<Integer> selectedIds = accountSelectedIds.get(accountName);
            final FilterListAdapter listAdapter = new FilterListAdapter(getContext(), folderIds,
                    selectedIds);
            final CompositeAdapter.Section2 s = new CompositeAdapter.Section2(accountName,
                    listAdapter, true);
            adapter.addSection(s);
        }

        return adapter;
    }

    /**
     * True as soon as any account's stored off set lacks a known folder ID, meaning at least one
     * folder is on. Example: folders {1, 2} with off {1} returns true; off {1, 2} moves on to the
     * next account. Before folders load every ID set is empty, so this returns false.
     */
    @Override
    boolean hasSelectedItems() {
        final SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(getContext());
        for (final String accountName : accountKeys.keySet()) {
            final Set<Integer> selectedIds = pref.getIntSet(
                    accountKeys.get(accountName).getSelectionKey(),
                    Collections.<Integer> emptySet());
            if (!selectedIds.containsAll(accountFolderIds.get(accountName).values())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only loaded folder IDs are known, so saving before the query completes stores an empty off
     * set. Example: folders {1, 2, 3} with selected [1] store {2, 3}.
     */
    @Override
    protected void saveSelection() {
        final SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(getContext());
        for (final String accountName : accountSelectedIds.keySet()) {
            final List<Integer> selectedIds = accountSelectedIds.get(accountName);
            final String selectionKey = accountKeys.get(accountName).getSelectionKey();
            // The stored set keeps the folder IDs that are NOT selected,
            // so the selected IDs are inverted before saving.
            final Set<Integer> disabledIds = new HashSet<Integer>(accountFolderIds
                    .get(accountName).values());
            disabledIds.removeAll(selectedIds);
            pref.edit().putIntSet(selectionKey, disabledIds).commit();
        }
    }

    /**
     * Copies each account's stored off set to its reserved key; an absent set is backed up as
     * empty.
     */
    @Override
    protected void backupSelection() {
        final SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(getContext());
        for (final String accountName : accountKeys.keySet()) {
            final String selectionKey = accountKeys.get(accountName).getSelectionKey();
            final String reservedKey = accountKeys.get(accountName).getReservedKey();
            final Set<Integer> selectedIds = pref.getIntSet(selectionKey,
                    Collections.<Integer> emptySet());
            pref.edit().putIntSet(reservedKey, selectedIds).commit();
        }
    }

    /**
     * The reserved off set is inverted against the known folders before it fills the selected list,
     * so the list holds selected IDs.
     */
    @Override
    protected void restoreSelection() {
        final SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(getContext());
        for (final String accountName : accountKeys.keySet()) {
            final String selectionKey = accountKeys.get(accountName).getSelectionKey();
            final Set<Integer> folderIds = pref.getIntSet(
                    accountKeys.get(accountName).getReservedKey(),
                    Collections.<Integer> emptySet());
            pref.edit().putIntSet(selectionKey, folderIds).commit();
            final List<Integer> selectedIds = accountSelectedIds.get(accountName);
            selectedIds.clear();
            selectedIds.addAll(accountFolderIds.get(accountName).values());
            selectedIds.removeAll(folderIds);
        }
        // The switch state is recomputed from the restored off sets and written under getKey().
        // Example: reserved {2} with folders {1, 2, 3} stores {2}, fills [1, 3] and turns the
        // switch on.
        final boolean isChecked = hasSelectedItems();
        pref.edit().putBoolean(getKey(), isChecked).commit();
        setChecked(isChecked);
    }

    /**
     * True when any account section flags its data as changed; section i is taken to belong to the
     * i-th account.
     */
    @Override
    protected boolean hasCheckedItems() {
        final FoldersAdapter adapter = (FoldersAdapter) getRootAdapter();
        for (int i = 0; i < accountFolderIds.keySet().size(); i++) {
            final FilterListAdapter listAdapter = (FilterListAdapter) adapter
                    .getAdapter(i);
            if (listAdapter.isDataChanged()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets or clears the changed flag on every account section.
     */
    @Override
    protected void setAllChecked(boolean isChecked) {
        final FoldersAdapter adapter = (FoldersAdapter) getRootAdapter();
        for (int i = 0; i < accountFolderIds.keySet().size(); i++) {
            final FilterListAdapter listAdapter = (FilterListAdapter) adapter
                    .getAdapter(i);
            listAdapter.setDataChanged(isChecked);
        }
    }

    @Override
    protected void selectAllItems(final BaseAdapter adapter) {
        final FoldersAdapter compositeAdapter = (FoldersAdapter) adapter;
        for (int i = 0; i < accountFolderIds.keySet().size(); i++) {
            final FilterListAdapter listAdapter = (FilterListAdapter) compositeAdapter
                    .getAdapter(i);
            listAdapter.selectItem(Integer.valueOf(0));
        }
    }

    /**
     * Empties the selected list of every account section.
     */
    @Override
    protected void clearAdapterSelection(final BaseAdapter adapter) {
        final FoldersAdapter compositeAdapter = (FoldersAdapter) adapter;
        for (int i = 0; i < accountFolderIds.keySet().size(); i++) {
            final FilterListAdapter listAdapter = (FilterListAdapter) compositeAdapter
                    .getAdapter(i);
            listAdapter.getSelectedItems().clear();
        }
    }

    /**
     * Enables or disables every account section.
     */
    @Override
    protected void applyEnabledState(final boolean enabled) {
        final FoldersAdapter adapter = (FoldersAdapter) getRootAdapter();
        for (int i = 0; i < accountFolderIds.keySet().size(); i++) {
            final FilterListAdapter listAdapter = (FilterListAdapter) adapter
                    .getAdapter(i);
            listAdapter.setEnabled(enabled);
        }
    }

    /**
     * Reads the stored set for one login without an instance; it is the set saveSelection fills
     * with the folder IDs not selected, or empty when none is stored.
     */
    public static Set<Integer> getSelectedFolderIds(final Context context, final String accountName) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        AccountKeys keys = new AccountKeys(accountName);
        return pref.getIntSet(keys.getSelectionKey(), Collections.<Integer> emptySet());
    }
}
