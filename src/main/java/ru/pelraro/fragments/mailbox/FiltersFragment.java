/*
 * Shows the mail filters of one account, whose name comes from the arguments set by newInstance,
 * and lets the user add, open, edit or delete them. onCreateView first reads the filters already
 * held by the data manager. If there are none, it shows a progress dialog and starts an
 * asynchronous ORMLite query whose result FilterQueryHandler puts into the adapter. A
 * ResourceObserver on the filters table reloads the list whenever that data changes, and onResume
 * asks the data manager to refresh the filters through the activity's accessor. After a confirmed
 * delete, the delete dialog's result comes back through onActivityResult and triggers a reload.
 */
package ru.pelraro.fragments.mailbox;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.my.mail.R;

import java.sql.SQLException;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;

import ru.pelraro.MailApplication;
import ru.pelraro.ctrl.dialogs.DeleteFilterConfirmDialog;
import ru.pelraro.fragments.adapter.FiltersAdapter;
import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.FilterActivity;

public class FiltersFragment extends Fragment {

	private static final String ARG_ACCOUNT_NAME = "account_name";

	private FiltersAdapter filterAdapter;
	private ListView filterList;
	private View emptyView;
	private String accountName;
	private CommonDataManager dataManager;
	/**
	 * Keyed by the filters table content type; registered in onCreateView and unregistered in
	 * onDestroyView, so its callbacks, which use the adapter and list built in onCreateView, only
	 * run while the view exists.
	 */
	private ResourceObserver filterObserver = new FilterChangeObserver(
			"vnd.android.cursor.dir/vnd.com.my.mailbox.content.filters_table");
	/**
	 * Created in onCreate, shown only when the first cache read is empty, and closed through
	 * dismissProgress by whichever path delivers data first.
	 */
	private ProgressDialog progressDialog;
	private SimpleAccessor accessor;

	public static FiltersFragment newInstance(String accountName) {
		final FiltersFragment f = new FiltersFragment();
		final Bundle args = new Bundle();
		args.putString(ARG_ACCOUNT_NAME, accountName);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a BaseMailActivity or this cast throws; refreshFilters depends on this
		// accessor, so onAttach must run before onResume.
		accessor = ((BaseMailActivity) getActivity()).getAccessor();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs the arguments Bundle from newInstance; a fragment built any other way has null
		// arguments and fails here.
		accountName = getArguments().getString(ARG_ACCOUNT_NAME);
		dataManager = ((MailApplication) getActivity()
				.getApplicationContext()).getDataManager();
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getActivity().getString(
				R.string.progress_load_filters));
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registerObserver call in onCreateView, so each view lifetime registers
		// the observer once.
		dataManager.unregisterObserver(filterObserver);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.filters_settings);
		ActionBar actionBar = (ActionBar) v.findViewById(R.id.action_bar);
		actionBar.setLeftAction(backAction);
		actionBar.setActions(new ActionBar.Action[]{addFilterAction});
		actionBar.setTitle(R.string.filters);
		filterList = (ListView) v.findViewById(R.id.listView);
		emptyView = v.findViewById(R.id.empty);
		filterAdapter = new FiltersAdapter(getActivity());
		filterAdapter.setDeleteListener(deleteFilterListener);
		filterAdapter.setFilterInfoListener(editFilterListener);
		filterAdapter.setEditListener(openFilterListener);
		filterAdapter.setDeleteListener(deleteFilterListener);
		filterList.setAdapter(filterAdapter);
		// An empty list from the data manager counts as nothing loaded yet, so the code falls back
		// to a database query behind the progress dialog instead of showing an empty list.
		List<Filter> filters = dataManager.getFilters(accountName);

		if (filters.size() == 0) {
			progressDialog.show();
			loadFilters(accountName);
		} else {
			filterAdapter.setFilters(filters);
			updateEmptyView();
		}
		dataManager.registerObserver(filterObserver);
		return v;
	}

	/**
	 * The empty view is only attached once data has arrived, so the list does not show its empty
	 * placeholder while the first load is still running.
	 */
	private void updateEmptyView() {
		filterList.setEmptyView(emptyView);
	}

	/**
	 * The clicked row's tag must hold its Filter; this starts an implicit intent whose action is a
	 * string resource and passes the filter id and account name.
	 */
	private View.OnClickListener openFilterListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Filter filter = (Filter) v.getTag();
			Intent intent = new Intent(
					getString(R.string.action_edit_filter));
			intent.putExtra("filter_id", filter.getId());
			intent.putExtra(ARG_ACCOUNT_NAME, accountName);
			startActivity(intent);

		}
	};

	/**
	 * Unlike openFilterListener, this opens FilterActivity by explicit class, with the same two
	 * extras.
	 */
	private View.OnClickListener editFilterListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final Filter filter = (Filter) v.getTag();
			openFilterEditor(filter);
		}
	};

	private ActionBar.Action backAction = new ActionBar.Action(R.drawable.ic_top_bar_back) {

		@Override
		protected void onAction() {
			getActivity().finish();
		}
	};

	private ActionBar.Action addFilterAction = new ActionBar.Action(R.drawable.ic_menu_add) {

		@Override
		protected void onAction() {
			Intent intent = new Intent(
					getString(R.string.action_add_filter));
			intent.putExtra(ARG_ACCOUNT_NAME, accountName);
			startActivity(intent);
		}
	};

	private View.OnClickListener deleteFilterListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The dialog gets the filter's destination folder name, the account and the filter id
			// as a string; targeting this fragment sends its result to onActivityResult with
			// REQUEST_DELETE_FILTER.
			DeleteFilterConfirmDialog dialog = DeleteFilterConfirmDialog
					.newInstance(((Filter) v.getTag()).getDestFolderName(),
							accountName, String.valueOf(((Filter) v.getTag())
									.getId()));
			dialog.setTargetFragment(FiltersFragment.this, REQUEST_DELETE_FILTER);
			dialog.showAllowingStateLoss(getFragmentManager(), TAG_DELETE_FILTER_DIALOG);
		}
	};

	private void openFilterEditor(Filter filter) {
		final Intent intent = new Intent(getActivity(),
				FilterActivity.class);
		intent.putExtra("filter_id", filter.getId());
		intent.putExtra(ARG_ACCOUNT_NAME, accountName);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshFilters();
	}

	/**
	 * Wraps dataManager.refreshFilters in an action run through the accessor; when the callback
	 * reports onAccessed it runs the same action again with itself as callback, a denial does
	 * nothing, and onCancelled returning false tells the accessor the request was not cancelled.
	 */
	private void refreshFilters() {

		final AccessibilityAction refreshFilters = new AccessibilityAction() {

			@Override
			public void access(AccessCallBackHolder accessCallBackHolder)
					throws AccessibilityException {
				dataManager.refreshFilters(accessCallBackHolder, accountName);
			}
		};

		AccessCallBack callback = new AccessCallBack() {

			@Override
			public boolean onCancelled() {
				return false;
			}

			@Override
			public void onAccessed() {
				accessor.access(refreshFilters, this);
			}

			@Override
			public void onAccessDenied() {
			}
		};

		accessor.access(refreshFilters, callback);
	}

	private static final int REQUEST_FILTER_LOAD = 2;

	private void loadFilters(String accountName) {
		// Builds a query over the filter DAO that matches rows whose account column equals the
		// given name, then hands it to FilterQueryHandler with REQUEST_FILTER_LOAD as the token.
		Dao filterDao = MailContentProvider.getFilterDao(getActivity());
		QueryBuilder builder = filterDao.queryBuilder();
		FilterQueryHandler queryHandler = new FilterQueryHandler();
		Where where = builder.where();
		try {
			where.eq("account", accountName);
		} catch (SQLException e) {
			// If building the condition throws, only the stack trace is printed and the query
			// below still starts with the builder as it stands.
			e.printStackTrace();
		}
		queryHandler.startQuery(filterDao, builder, REQUEST_FILTER_LOAD, null);
	}

	public static final String TAG_DELETE_FILTER_DIALOG = "DeleteFilterDialog";
	private static final int REQUEST_DELETE_FILTER = 2;
	/**
	 * handles the result of the filters database query
	 */
	private class FilterQueryHandler extends AsyncDbHandler {
		@Override
		protected void onQueryComplete(int token, Object cookie, List<?> result) {
			// The token is compared with REQUEST_FILTER_LOAD, the value loadFilters passed to
			// startQuery.
			switch (token) {
			case FiltersFragment.REQUEST_FILTER_LOAD:
				// An empty result changes nothing, so the progress dialog stays open until
				// FilterChangeObserver.onChanged dismisses it.
				if (result.size() != 0) {
					filterAdapter.setFilters((List<Filter>) result);
					updateEmptyView();
					dismissProgress();
				}
				break;
			}
		}
	}

	private class FilterChangeObserver extends ResourceObserver {

		public FilterChangeObserver(String... resources) {
			super(resources);
		}

		@Override
		public void onChanged() {
			// Reads the account's filters from the data manager rather than the database, then
			// attaches the empty view and closes any progress dialog.
			filterAdapter.setFilters(dataManager.getFilters(accountName));
			updateEmptyView();
			dismissProgress();
		}

		@Override
		public void onInvalidated() {
			// An invalidated resource is handled exactly like a change, by re-reading the filters.
			onChanged();
		}
	}

	private void dismissProgress() {
		// The isShowing check lets the query handler and the observer both call this without harm,
		// whichever one finishes first.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that are not RESULT_OK, such as a cancelled delete dialog, leave the list alone.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_DELETE_FILTER) {
				// filters list should be reloaded after a filter was deleted
				loadFilters(accountName);
			}
		}
	}
}
