/*
 * Read-only display of one mail filter. Each time the view is created it loads the filter by the
 * id and account name in its arguments, then shows the senders as disabled bubbles, the
 * destination folder name and the mark-as-read flag. The edit action starts an activity by an
 * action string resource, passing the same id and account, and on a successful result the filter
 * is reloaded by the id that activity returns. The load listener writes the loaded id back into
 * the arguments so later edits use the current id.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.my.mail.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;

import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.mailbox.FilterCondition;
import ru.pelraro.mailbox.addressbook.AddressbookAutoCompleteAdapter;
import ru.pelraro.mailbox.content.Filter;

public class ViewFilterFragment extends Fragment {

	public static final String FILTER_ID = "filter_id";
	public static final String ACCOUNT_NAME = "account_name";
	/**
	 * Matched in onActivityResult to pick out the edit screen's result.
	 */
	public static final int REQUEST_EDIT_FILTER = 100;
	private CheckBox markAsReadBox;
	private TextView folderView;
	private CompoundLetterView fromView;

	private final ActionBar.Action backAction = new ActionBar.Action(R.drawable.ic_top_bar_back) {

		@Override
		protected void onAction() {
			getActivity().finish();
		}
	};

	private final ActionBar.Action editAction = new ActionBar.Action() {

		@Override
		protected void onAction() {
			String filterId = getArguments().getString(FILTER_ID);
			String accountName = getArguments().getString(ACCOUNT_NAME);
			// The intent is resolved by an action string rather than a class, so the target is
			// whichever activity declares that action.
			Intent intent = new Intent(getString(R.string.action_edit_filter));
			intent.putExtra(ViewFilterFragment.FILTER_ID, filterId);
			intent.putExtra(ViewFilterFragment.ACCOUNT_NAME, accountName);
			startActivityForResult(intent, REQUEST_EDIT_FILTER);
		}

		@Override
		protected int getTextRes() {
			return R.string.edit;
		}
	};
	private final FilterLoadHandler.FilterLoadListener filterLoadListener = new FilterLoadHandler.FilterLoadListener() {

		@Override
		public void onFilterLoaded(Filter filter) {
			// An update can return a different id, and the edit action reads it from the
			// arguments, so the loaded id is stored there.
			getArguments().putString(FILTER_ID, filter.getId());
			showFilter(filter);
		}
	};

	public static ViewFilterFragment fromIntent(Intent intent) {
		return newInstance(intent.getStringExtra(FILTER_ID), intent.getStringExtra(ACCOUNT_NAME));
	}

	public static ViewFilterFragment newInstance(String filterId, String accountName) {
		ViewFilterFragment fragment = new ViewFilterFragment();
		Bundle args = new Bundle();
		args.putString(FILTER_ID, filterId);
		args.putString(ACCOUNT_NAME, accountName);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.filter, container, false);
		ActionBar actionBar = (ActionBar) root.findViewById(R.id.action_bar);
		actionBar.setLeftAction(backAction);
		actionBar.setActions(new ActionBar.Action[]{editAction});
		actionBar.setTitle(R.string.filter);
		fromView = (CompoundLetterView) root.findViewById(R.id.from);
		// The sender field only displays bubbles: its users icon is hidden and no autocomplete
		// adapter is set.
		fromView.findViewById(R.id.users_icon).setVisibility(View.INVISIBLE);
		fromView.initInputView((AddressbookAutoCompleteAdapter) null);
		folderView = (TextView) root.findViewById(R.id.folder);
		markAsReadBox = (CheckBox) root.findViewById(R.id.mark_as_read);

		// Loads on every onCreateView, including after state restore, unlike the edit screen.
		FilterLoadHandler loader = new FilterLoadHandler(getActivity().getApplicationContext(), filterLoadListener);
		loader.loadFilter(getArguments().getString(FILTER_ID), getArguments().getString(ACCOUNT_NAME));
		return root;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_EDIT_FILTER && data != null) {
			// Reloads by the id returned in the result extra instead of the one stored in the
			// arguments.
			String id = data.getStringExtra("updated_filter_id");
			FilterLoadHandler loader = new FilterLoadHandler(getActivity().getApplicationContext(), filterLoadListener);
			loader.loadFilter(id, getArguments().getString(ACCOUNT_NAME));
		}
	}

	private void showFilter(Filter filter) {
		// Old bubbles are cleared first so that a reload after editing does not add the senders a
		// second time.
		fromView.removeAllBubbles();
		for (FilterCondition condition : filter.getFrom()) {
			if (condition.isFromSender()) {
				fromView.addRecipient(condition.getValue(), condition.getValue());
			}
		}
		// Disabled after filling, so the senders are shown but cannot be changed.
		fromView.setEnabled(false);
		folderView.setText(filter.getDestFolderName());
		markAsReadBox.setChecked(filter.isRead());
	}
}
