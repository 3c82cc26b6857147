/*
 * Folder-picking list whose folders come asynchronously from FoldersLoadHandler for the given
 * listTitle. reloadFolders is overridden to do nothing, which also covers the call from the
 * MailFoldersAdapter constructor. As a result, neither the initial load nor observer reloads fill
 * the list, and it stays empty until the handler reports. The loaded folders then replace the list
 * and the view is refreshed.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;

import java.util.List;

import ru.pelraro.fragments.mailbox.FoldersLoadHandler;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class SearchFolderAdapter extends FolderSelectionAdapter {

	public SearchFolderAdapter(Context context, List<Long> disabledFolderIds, String listTitle) throws AccessibilityException {
		// No error delegate is given, and the disabled ids are handled by FolderSelectionAdapter
		// as usual.
		super(context, null, disabledFolderIds);
		loadFolders(context, listTitle);
	}

	private void loadFolders(Context context, String listTitle) {
		new FoldersLoadHandler(context, new FoldersLoadHandler.FoldersLoadListener() {
			
			@Override
			public void onFoldersLoaded(List<MailBoxFolder> folders) {
				// setFolders does not notify, so the refresh is requested here.
				setFolders(folders);
				notifyDataSetChanged();
			}
		}).loadFolders(listTitle);
	}
	
	/**
	 * Left empty so data-manager reloads never replace the handler's folders.
	 */
	@Override
	public void reloadFolders(AccessCallBackHolder callBackHolder) throws AccessibilityException {
	}

}
