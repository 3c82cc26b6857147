/*
 * Folder list used for picking a folder. It loads only real folders from the data manager and
 * strips the counter, clean button, divider margin and highlight from each row that
 * MailFoldersAdapter binds. Rows whose folder id is in the given list are disabled, both in the
 * view and through isEnabled. No folder click listener is passed to the parent, and the clean
 * buttons that would use it are hidden.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.view.HighlightedTextView;
import ru.pelraro.fragments.view.HightLightedLayout;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class FolderSelectionAdapter extends MailFoldersAdapter {

	/**
	 * Holds a copy of the caller's ids; a null argument leaves it empty, so every folder is
	 * enabled.
	 */
	private final List<Long> disabledFolderIds = new ArrayList<Long>();

	public FolderSelectionAdapter(Context context, AccessibilityErrorDelegate errorDelegate, List<Long> disabledFolderIds)
			throws AccessibilityException {
		super(context, null, errorDelegate);
		if (disabledFolderIds != null) {
			this.disabledFolderIds.addAll(disabledFolderIds);
		}
	}

	@Override
	protected void bindFolder(MailBoxFolder item, HightLightedLayout layout, int position) {
		// The parent binds first and the steps below override its counter, button, margin and
		// highlight.
		super.bindFolder(item, layout, position);
		hideCounter(layout);
		hideCleanButton(layout);
		removeDividerMargin(layout);
		layout.setHighlighted(false);
		final HighlightedTextView titleView = (HighlightedTextView) layout.findViewById(R.id.text);
		titleView.setHighlighted(false);
		// Keeps the view's enabled state in step with isEnabled for recycled rows.
		setItemEnabled(layout, position);
	}
	
	@Override
	protected List<MailBoxFolder> loadFolders(AccessCallBackHolder callBackHolder) throws AccessibilityException {
		return getDataManager().getRealFolders(callBackHolder);
	}

	private void setItemEnabled(final View view, int position) {
		if (!isEnabled(position)) {
			view.setEnabled(false);
		} else {
			view.setEnabled(true);
		}
	}

	private void hideCounter(View view) {
		view.findViewById(R.id.counter).setVisibility(View.GONE);
	}

	private void removeDividerMargin(View view) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.findViewById(R.id.folder_divider).getLayoutParams();
		// Zeroes all four margins of the divider's existing layout params.
		params.setMargins(0, 0, 0, 0);
	}

	private void hideCleanButton(View view) {
		view.findViewById(R.id.button_clean).setVisibility(View.GONE);
	}

	@Override
	public boolean isEnabled(int position) {
		long currentFolderId = getFolder(position).getId();
		// The long id is boxed to Long, so contains compares by value.
		return !disabledFolderIds.contains(currentFolderId);
	}
	
	
	@Override
	public boolean areAllItemsEnabled() {
		// False makes the list consult isEnabled for each row.
		return false;
	}
}
