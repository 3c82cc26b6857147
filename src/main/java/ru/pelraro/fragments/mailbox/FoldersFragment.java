/*
 * Builds the navigation list of the mailbox: the account's mail folders, an exit entry and
 * advertising sections, combined in one FolderSectionAdapter. The host activity must be a
 * FolderSelectionListener, a Refreshable and a BaseMailActivity, because onAttach casts it to all
 * three. The folders adapter is only created when the activity's accessor exists, so every use of
 * it first checks it for null. A context-change listener registered while the view exists updates
 * the login text and reloads the folders. Loader 0 watches the adman database; each cursor it
 * delivers becomes the advertising sections, and the activity is then asked to refresh. Item
 * clicks are dispatched by the type of the clicked object.
 */
package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.app.Fragment;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.adman.BaseAdmanService;
import ru.pelraro.adman.database.DatabaseHelper;
import ru.pelraro.adman.entities.Banner;
import ru.pelraro.adman.entities.Section;
import ru.pelraro.ctrl.dialogs.CleanMailboxDialog;
import ru.pelraro.ctrl.dialogs.LogoutConfirmDialog;
import ru.pelraro.fragments.adapter.CompositeAdapter.Section2;
import ru.pelraro.fragments.adapter.FolderListAdapter;
import ru.pelraro.fragments.adapter.FolderMenuAdapter;
import ru.pelraro.fragments.adapter.FolderSectionAdapter;
import ru.pelraro.fragments.adapter.FolderSectionAdapter.FolderMenuItem;
import ru.pelraro.fragments.adapter.MailFoldersAdapter;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.AllAppsPromoActivity;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.FolderSelectionListener;
import ru.pelraro.ui.Refreshable;
import ru.pelraro.util.Flurry;

/**
 * Fragment to display the list of mailboxes folders
 * 
 */
@Log.LogConfig(level = Log.Level.D, tag = "FoldersFragment")
public class FoldersFragment extends Fragment implements LoaderManager.LoaderCallbacks,
		AdapterView.OnItemClickListener,
		MailFoldersAdapter.OnFolderClickListener  {

	public static final int REQUEST_ALL_APPS_PROMO = 55;
	private static final String EXIT_DIALOG_TAG = "ExitDialog";
	/**
	 * Request codes for CleanMailboxDialog results from the folders with ids 950 and 500002,
	 * checked in onActivityResult.
	 */
	private static final int REQUEST_FOLDER_950 = 102;
	private static final int REQUEST_FOLDER_500002 = 103;

	private static final Log LOG = Log.forClass(FoldersFragment.class);

	protected MailFoldersAdapter foldersAdapter;
	protected ListView folderList;

	private TextView loginView;
	private FolderSelectionListener folderCallbacks;
	private Refreshable promoCallbacks;
	private SimpleAccessor accessor;
	private CommonDataManager dataManager;
	/**
	 * Lives as long as the fragment but is only registered between onViewCreated and
	 * onDestroyView, because its callback writes to loginView.
	 */
	private final DataManager.ContextChangedListener contextListener = new DataManager.ContextChangedListener() {

		@Override
		public void onContextChanged(MailboxContext mailboxContext) {
			updateAccountLogin();
			refreshFolders();
		}

	};

	/**
	 * Opens the logout confirmation when the exit menu item is clicked; see onItemClick.
	 */
	private final Runnable exitAction = new Runnable() {
		@Override
		public void run() {
			LogoutConfirmDialog.newInstance().show(getFragmentManager(),
					EXIT_DIALOG_TAG);
		}
	};
	private FolderListAdapter admanAdapter;
	private MailApplication application;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		folderCallbacks = (FolderSelectionListener) activity;
		promoCallbacks = (Refreshable) activity;
		// All three casts fail with ClassCastException if the host does not implement every type.
		accessor = ((BaseMailActivity) activity).getAccessor();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared on detach so the fragment drops its references to the old activity.
		folderCallbacks = null;
		promoCallbacks = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = ((MailApplication) getActivity().getApplicationContext());
		dataManager = application.getDataManager();
		// Created before initLoader so that any cursor the loader delivers already has an adapter
		// to fill.
		admanAdapter = new FolderListAdapter(getActivity());
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_folders, container,
				false);
		loginView = (TextView) result.findViewById(R.id.current_account_login);
		folderList = (ListView) result.findViewById(R.id.folder_list);
		// setOverScrollMode exists from Honeycomb on; the version check keeps older devices from
		// calling it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			folderList.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		final FolderSectionAdapter sectionAdapter = new FolderSectionAdapter(
				getActivity());
		// Runs only when the accessor is present; otherwise foldersAdapter stays null and the
		// folder section is never added, leaving the exit and advertising sections.
		runAccessible(new AccessibilityAction() {

			@Override
			public void access(AccessCallBackHolder accessCallBackHolder)
					throws AccessibilityException {
				foldersAdapter = new MailFoldersAdapter(getActivity(),
						FoldersFragment.this,
						(AccessibilityErrorDelegate) getActivity());
				sectionAdapter.addSection(new Section2(foldersAdapter));
			}
		});
		
		// The exit section holds a single menu item that runs exitAction.
		sectionAdapter
				.addSection(new Section2( getString(R.string.mapp_mails_account),
						new ExitMenuAdapter(getActivity(), Arrays.asList(new FolderMenuItem[]{new FolderMenuItem(exitAction,
								R.drawable.ic_folder_exit,
								getString(R.string.contactlistmenu_quit))}))));
		sectionAdapter.addSection(new Section2(admanAdapter));
		folderList.setAdapter(sectionAdapter);
		folderList.setOnItemClickListener(this);
		return result;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Registered here and removed in onDestroyView, so the listener never outlives the views
		// it updates.
		dataManager.addContextChangedListener(contextListener);
		updateAccountLogin();

		refreshFolders();

		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// Null when runAccessible skipped creating the adapter.
		if (foldersAdapter != null) {
			foldersAdapter.release();
		}
		dataManager.removeContextChangedListener(contextListener);
		super.onDestroyView();
	}

	private void updateAccountLogin() {
		MailboxProfile profile = dataManager.getMailboxContext().getProfile();
		// With no profile, the login view keeps whatever text it had.
		if (profile != null) {
			loginView.setText(profile.getLogin());
		}
	}

	private void refreshFolders() {
		if (foldersAdapter != null) {
			runAccessible(new AccessibilityAction() {

				@Override
				public void access(AccessCallBackHolder accessCallBackHolder)
						throws AccessibilityException {
					foldersAdapter.reloadFolders(accessCallBackHolder);
				}
			});
		}
	}

	/**
	 * With a null accessor the action is silently dropped; callers do not learn whether it ran.
	 */
	private void runAccessible(AccessibilityAction action) {
		// accessor may be null
		if (accessor != null) {
			accessor.access(action);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object item = parent.getItemAtPosition(position);
		// Menu items run their own action, banners are reported as clicked, and a section opens
		// AllAppsPromoActivity with itself as an extra; anything that is not a folder, or any
		// click while the folders adapter is missing, is ignored.
		if (item instanceof FolderMenuItem) {
			((FolderMenuItem) item).action.run();
		}else if (item instanceof Banner) {
			Banner banner = (Banner) item;
			BaseAdmanService.clickBanner(getActivity(), banner);
		}else if (item instanceof Section) {
			Section section = (Section) item;
			Intent intent = new Intent(getActivity(), AllAppsPromoActivity.class);
			intent.putExtra("adman_section", section);
			startActivity(intent);
			
		} else {
			if (!(item instanceof MailBoxFolder) || foldersAdapter == null) {
				return;
			}
			// The folder is fetched again from the list's adapter at the same position, which
			// gives the object already checked above.
			MailBoxFolder folder = (MailBoxFolder) parent.getAdapter()
					.getItem(position);
			if (folder != null) {
				openFolder(folder);
			}
		}
	}

	public void openFolder(MailBoxFolder folder) {
		if (folder != null) {
			// Forwards to the host activity; calling this after onDetach throws, because
			// folderCallbacks is null by then.
			folderCallbacks.onFolderOpened(folder);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ALL_APPS_PROMO &&  resultCode == Activity.RESULT_OK) {
			
		} else if (requestCode == REQUEST_FOLDER_500002 && resultCode == Activity.RESULT_OK) {
			Flurry.logFolderListClearBin();
		} else if (requestCode == REQUEST_FOLDER_950 && resultCode == Activity.RESULT_OK) {
            Flurry.logFolderListClearSpam();
        }
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onFolderClick(MailBoxFolder folder) {
		// Only folders with id 950 or 500002 get a target fragment; for any other id the dialog's
		// result is not sent back to this fragment.
		DialogFragment dialog = CleanMailboxDialog.newInstance(folder.getId());
		if (folder.getId() == 950) {
			dialog.setTargetFragment(this, REQUEST_FOLDER_950);
		}
        if (folder.getId() == 500002) {
			dialog.setTargetFragment(this, REQUEST_FOLDER_500002);
		}
		dialog.show(getFragmentManager());
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		android.util.Log.d("Adman", "onCreateLoader");
		// The loader is the adman database helper's change notifier, so onLoadFinished runs again
		// whenever that database notifies a change.
		return ((MailApplication) getActivity().getApplicationContext())
				.getAdmanDataBaseHelper().getChangeNotifier(getActivity());
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onAdmanLoaded(loader, (Cursor) data);
	}
	
	public void onAdmanLoaded(Loader<Cursor> loader, Cursor cursor) {
		android.util.Log.d("Adman", "onLoadFinished");
		// Turns the cursor into sections, replaces the adapter's contents, and has the activity
		// refresh through Refreshable; this needs promoCallbacks to still be set.
		List<Section> result = DatabaseHelper.cursorToSections(cursor);
		admanAdapter.setSections(result);
		admanAdapter.notifyDataSetChanged();
		promoCallbacks.refresh();
	}
	
	public boolean hasAdmanSections() {
		// True only when the adapter exists and its sections contain a paid banner, as
		// Section.containsPaidBanner decides.
		return admanAdapter != null && Section.containsPaidBanner(admanAdapter.getSections());
	}

	@Override
	public void onLoaderReset(Loader loader) {
		android.util.Log.d("Adman", "onLoaderReset");
		// An empty list is set so the adapter no longer shows data from the reset loader.
		admanAdapter.setSections(new ArrayList<Section>());
		admanAdapter.notifyDataSetChanged();
	}

	public void refreshAdman() {
		scrollToBanner();
		BaseAdmanService.clickMainIcon(getActivity());
	}
	
	private void scrollToBanner() {
		// Records the first and the last paid banner; for example, with paid banners at positions
		// 7, 9 and 12 it scrolls toward 12 bounded by 7, and with none it does not scroll.
		ListAdapter adapter = folderList.getAdapter();
		int firstBrandingIndex = -1;
		int bannerIndex = -1;
		for (int i = 0; i < adapter.getCount(); i++) {
			Object object = adapter.getItem(i);
			if (object instanceof Banner && ((Banner) object).isPaid()) {
				if (firstBrandingIndex == -1) {
					firstBrandingIndex = i;
				}
				bannerIndex = i;
			}
		}
		if (firstBrandingIndex != -1) {
			folderList.smoothScrollToPosition(bannerIndex, firstBrandingIndex);
		}
	}

	public void setAdmanVisible(boolean admanVisible) {
		// Showing only notifies the adapter; sections cleared by an earlier hide come back only
		// when onAdmanLoaded next sets them.
		if (admanVisible) {
			admanAdapter.notifyDataSetChanged();
		} else {
			admanAdapter.setSections(new ArrayList<Section>());
			admanAdapter.notifyDataSetChanged();
		}
	}

	private class ExitMenuAdapter extends FolderMenuAdapter {
		
		public ExitMenuAdapter(Context context, List<FolderMenuItem> items) {
			super(context, items);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			FolderMenuItem menuItem = getMenuItem(position);
			// The instanceof test also filters out a null item; the item whose title matches the
			// quit string has its view tagged under the folder_list id.
			if (menuItem instanceof FolderMenuItem
					&& ((FolderMenuItem) menuItem).getTitle().equals(
							getString(R.string.contactlistmenu_quit))) {
				view.setTag(R.id.folder_list, getString(R.string.tag_exit_button));
			}
			return view;
		}
	}

}
