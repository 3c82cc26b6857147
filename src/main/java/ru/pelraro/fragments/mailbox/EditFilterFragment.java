/*
 * Edits an existing mail filter by reusing the new-filter form inherited from NewFilterFragment.
 * On a fresh creation it loads the filter by the id and account name in its arguments, then fills
 * the senders, the mark-as-read box and the destination folder from it. Saving builds parameters
 * from the form and opens FilterUpdateDialog only when they differ from the loaded filter;
 * otherwise the activity just finishes. The dialog's result returns through onActivityResult,
 * which passes a successful result up to the host activity, while the save action stays enabled
 * only while isFormComplete holds.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;

import ru.pelraro.ctrl.dialogs.BaseCommandCompleteDialog;
import ru.pelraro.ctrl.dialogs.FilterUpdateDialog;
import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.mailbox.FilterCondition;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.util.Flurry;

public class EditFilterFragment extends NewFilterFragment {

	/**
	 * Request code that links the update dialog's result to onActivityResult below.
	 */
	private static final int REQUEST_EDIT_FILTER = 103;

	public static final String FILTER_ID = "filter_id";

	/**
	 * Filter as loaded; it stays null until the load listener runs, and hasChanges treats null as
	 * changed, so saving then still goes through the dialog.
	 */
	private Filter filter;
	private ActionBar actionBar2;

	private final ActionBar.Action saveAction = new ActionBar.Action() {

		@Override
		protected void onAction() {
			submit();
		}

		@Override
		protected int getTextRes() {
			return R.string.save;
		}
	};
	/**
	 * Fills the inherited form from the loaded filter, then refreshes the save action because the
	 * form may now be complete.
	 */
	private FilterLoadHandler.FilterLoadListener filterLoadListener = new FilterLoadHandler.FilterLoadListener() {

		@Override
		public void onFilterLoaded(Filter filter) {
			EditFilterFragment.this.filter = filter;
			restoreSenders(filter);
			getMarkAsReadBox().setChecked(filter.isRead());
			getFolderView().setText(filter.getDestFolderName());
			setFolderId(filter.getDestFolder());
			updateActionBar();
		}
	};

	/**
	 * Only conditions marked as from-sender become recipient bubbles, with the address used as
	 * both the display name and the value.
	 */
	private void restoreSenders(Filter filter) {
		for (FilterCondition condition : filter.getFrom()) {
			if (condition.isFromSender()) {
				getFromView().addRecipient(condition.getValue(), condition.getValue());
			}
		}
	}

	public static Fragment newInstance(String filterId, String accName) {
		Fragment fragment = new EditFilterFragment();
		Bundle args = new Bundle();
		args.putString(FILTER_ID, filterId);
		args.putString("account_name", accName);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		actionBar2 = (ActionBar) view.findViewById(R.id.action_bar);
		actionBar2.setTitle(R.string.edit_filter);
		actionBar2.setActions(new ActionBar.Action[]{saveAction});
		// Loading is skipped when state is restored, so restored form contents are not overwritten
		// by the stored filter; the filter field then stays null.
		if (savedInstanceState == null) {
			FilterLoadHandler loader = new FilterLoadHandler(getActivity().getApplicationContext(), filterLoadListener);
			loader.loadFilter(getArguments().getString(FILTER_ID), getArguments().getString("account_name"));
		}
		return view;
	}

	@Override
	protected void runCreateFilter() {
		FilterParameters params = buildFilterParameters();
		// With nothing changed, no update is sent and the screen simply closes.
		if (hasChanges(params)) {
			BaseCommandCompleteDialog dialog = FilterUpdateDialog.newInstance(getArguments().getString("account_name"), params, getArguments().getString(FILTER_ID));
			dialog.setTargetFragment(this, REQUEST_EDIT_FILTER);
			dialog.show(getFragmentManager());
		} else {
			getActivity().finish();
		}
	}

	private boolean hasChanges(FilterParameters params) {
		// Any single difference counts: a null filter, another folder id, the read flag not
		// matching the parameters' unread-only flag, apply-to-inbox being on, or a different
		// sender list.
		return filter == null || filter.getDestFolder() != params.getMailboxId() || filter.isRead() != params.isUnreadOnly()
				 || isApplyToInbox() || !sameSenders(filter, params.getEmails());
	}

	/**
	 * The comparison depends on order because List.equals needs the same addresses in the same
	 * order, so stored [a, b] against form [b, a] counts as a change.
	 */
	private static boolean sameSenders(Filter filter, List<String> addresses) {
		List<String> filterSenders = new ArrayList<String>();
		for (FilterCondition condition : filter.getFrom()) {
			if (condition.isFromSender()) {
				filterSenders.add(condition.getValue());
			}
		}
		return filterSenders.equals(addresses);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful edit that carries data is copied into the activity result; the base
		// class sees every result afterwards as well.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_EDIT_FILTER && data != null) {
			getActivity().setResult(Activity.RESULT_OK, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void updateActionBar() {
		// The base form's restore calls this before onCreateView has found the action bar.
		if (actionBar2 != null) {
			actionBar2.setActionEnabled(isFormComplete(), saveAction);
		}
	}

	@Override
	protected void trackCreateFilter() {
		Flurry.logFiltersEdit();
	}
}
