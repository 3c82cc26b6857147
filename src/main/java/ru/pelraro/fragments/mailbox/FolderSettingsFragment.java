/*
 * Lists the folders of one account for management. The action bar adds a folder, tapping a row
 * opens a rename dialog on a copy of that folder, and the row's menu control opens a delete
 * dialog. Each dialog targets this fragment, so its outcome comes back through onActivityResult.
 * There, an OK result with one of the handled request codes logs an analytics event and reloads
 * the list through FoldersLoadHandler, the same path onCreateView uses for the first load. The
 * create and rename dialogs both receive the adapter's current folder list.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.my.mail.R;

import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.app.Fragment;

import ru.pelraro.ctrl.dialogs.CreateFolderNameDialog;
import ru.pelraro.fragments.adapter.FolderSettingsAdapter;
import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.ui.DeleteFolderDialog;
import ru.pelraro.ui.RenameFolderDialog;
import ru.pelraro.util.Flurry;

public class FolderSettingsFragment extends Fragment {
	private static final String ARG_ACCOUNT_NAME = "account_name";
	/**
	 * Fragment tag for the create-folder dialog; the rename and delete dialogs share
	 * FOLDER_NAME_DIALOG_TAG instead.
	 */
	public static final String CREATE_FOLDER_DIALOG_KEY = "create_folder_dialog_name";

	public static final String FOLDER_NAME_DIALOG_TAG = "FolderNameDialog";
	public static final int REQUEST_RENAME_FOLDER = 1;

	public static final int REQUEST_FOLDER_MENU = 2;
	public static final int REQUEST_CREATE_FOLDER = 34;
	

	private ListView folderList;
	private FolderSettingsAdapter folderAdapter;
	private String accountName;
	private ActionBar.Action backAction = new ActionBar.Action(
			R.drawable.ic_top_bar_back) {

		@Override
		protected void onAction() {
			getActivity().finish();
		}
	};
	private ActionBar.Action addFolderAction = new ActionBar.Action(
			R.drawable.ic_menu_add) {

		@Override
		protected void onAction() {
			// Passes the folders currently in the adapter to the create dialog together with the
			// account name.
			showCreateFolderDialog(folderAdapter.getFolders());
		}
	};
	private View.OnClickListener folderClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final MailBoxFolder folder = (MailBoxFolder) v.getTag();
			// The row's tag must hold its MailBoxFolder; the rename dialog gets a copy of it plus
			// the adapter's folder list.
			showRenameDialog(copyFolder(folder), folderAdapter.getFolders());
		}
	};

	/**
	 * Builds a new MailBoxFolder field by field, so the rename dialog works on its own object, not
	 * the instance the adapter holds; a field added to MailBoxFolder needs a matching line here to
	 * be carried over.
	 */
	private static MailBoxFolder copyFolder(MailBoxFolder folder) {
		MailBoxFolder result = new MailBoxFolder();
		result.setAccountName(folder.getAccountName());
		result.setName(folder.getName());
		result.setIndex(folder.getIndex());
		result.setId(folder.getId());
		result.setAccessType(folder.getAccessType());
		result.setCollectorId(folder.getCollectorId());
		result.setGeneratedId(folder.getGeneratedId());
		result.setMessagesCount(folder.getMessagesCount());
		result.setParentId(folder.getParentId());
		result.setSubFolder(folder.isSubFolder());
		result.setUnreadCount(folder.getUnreadMessagesCount());
		return result;
	}

	private View.OnClickListener folderMenuListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final MailBoxFolder folder = (MailBoxFolder) v.getTag();
			showFolderMenu(folder);
		}
	};

	private void showFolderMenu(MailBoxFolder folder) {
		// The delete dialog targets this fragment with REQUEST_FOLDER_MENU, which onActivityResult
		// handles by logging a delete event and reloading.
		DeleteFolderDialog dialog = DeleteFolderDialog.newInstance(folder);
		dialog.setTargetFragment(FolderSettingsFragment.this,
				REQUEST_FOLDER_MENU);
		dialog.showAllowingStateLoss(getFragmentManager(),
				FOLDER_NAME_DIALOG_TAG);
	}

	public static FolderSettingsFragment newInstance(String accountName) {
		final FolderSettingsFragment f = new FolderSettingsFragment();
		final Bundle args = new Bundle();
		args.putString(ARG_ACCOUNT_NAME, accountName);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must come from newInstance; otherwise getArguments() is null and this line
		// throws.
		accountName = getArguments().getString(ARG_ACCOUNT_NAME);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.folders_settings);
		ActionBar actionBar = (ActionBar) v.findViewById(R.id.action_bar);
		actionBar.setLeftAction(backAction);
		actionBar.setActions(new ActionBar.Action[]{addFolderAction});
		actionBar.setTitle(R.string.folders);
		folderList = (ListView) v.findViewById(R.id.listView);
		folderAdapter = new FolderSettingsAdapter(getActivity(),
				folderClickListener, folderMenuListener);
		folderList.setAdapter(folderAdapter);
		// The adapter is already attached, so the asynchronous load only needs to fill it and
		// notify it.
		reloadFolders();
		return v;
	}

	private void showCreateFolderDialog(List<MailBoxFolder> folders) {
		DialogFragment dialog = CreateFolderNameDialog.newInstance(accountName,
				folders);
		dialog.setTargetFragment(this, REQUEST_CREATE_FOLDER);
		dialog.showAllowingStateLoss(getFragmentManager(),
				CREATE_FOLDER_DIALOG_KEY);
	}

	private void showRenameDialog(MailBoxFolder folder,
			List<MailBoxFolder> folders) {
		RenameFolderDialog dialog = RenameFolderDialog.newInstance(folder, folders);
		dialog.setTargetFragment(this, REQUEST_RENAME_FOLDER);
		dialog.showAllowingStateLoss(getFragmentManager(),
				FOLDER_NAME_DIALOG_TAG);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed dialogs return early, so nothing is logged and the list is not
		// reloaded.
		if (resultCode != Activity.RESULT_OK) {
            return;
        }
		switch (requestCode) {
		case REQUEST_FOLDER_MENU:
			Flurry.logFoldersDelete();
			reloadFolders();
			break;
		// Request codes 31 and 35 are matched as literals, not through the constants declared
		// above; each logs its own analytics event and then reloads.
		case 31:
			Flurry.logFoldersAdd();
			reloadFolders();
			break;
		case 35:
			Flurry.logFoldersRename();
			reloadFolders();
			break;
		}
	}

	/**
	 * A new handler is created for each reload; its listener replaces the adapter's whole folder
	 * list and then notifies the adapter so the list redraws.
	 */
	private void reloadFolders() {
		FoldersLoadHandler loadHandler = new FoldersLoadHandler(getActivity(),
				new FoldersLoadHandler.FoldersLoadListener() {

					@Override
					public void onFoldersLoaded(List<MailBoxFolder> folders) {
						folderAdapter.setFolders(folders);
						folderAdapter.notifyDataSetChanged();
					}
				});
		loadHandler.loadFolders(accountName);
	}
	
}
