/*
 * Shows a sorted address book built from the app's own contacts provider plus the system contacts,
 * and passes the tapped Contact to the host activity through ContactSelectionListener. Loading
 * runs in ContactsLoader under the LoaderManager. The result is shown and stored in a static cache
 * shared by every instance. That cache is cut to at most MAX_CACHED_CONTACTS when a fragment is
 * destroyed. A later instance shows the cached list at once instead of a progress dialog, while
 * the loader still delivers a fresh list that replaces it.
 */
package ru.pelraro.fragments.mailbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.ListView;

import ru.pelraro.Log;
import ru.pelraro.fragments.adapter.ContactAdapter;
import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.SystemContactsProviderHelper;
import ru.pelraro.ui.ContactSelectionListener;
import ru.pelraro.util.Flurry;

@Log.LogConfig(level = Log.Level.V, tag = "AddressBookFragment")
public class AddressBookFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Contact>> {
	/**
	 * Cap used by trimCachedContacts: with 250 cached contacts only the first 100 in sorted order
	 * stay; with 40, all 40 stay.
	 */
	private static final int MAX_CACHED_CONTACTS = 100;
	/**
	 * Static, so it outlives each fragment and is seen by every instance in the process; null
	 * means nothing has been loaded yet.
	 */
	private static List<Contact> cachedContacts;

	public static final String ACTION_GET_ADDRESS = "getaddr";
	private ListView contactList;
	private ContactAdapter contactsAdapter;
	private ActionBar actionBar;
	private ProgressDialog progressDialog;
	private ContactSelectionListener contactSelectListener;
	private static final Log LOG = Log.forClass(AddressBookFragment.class);

	private final ActionBar.Action backAction = new ActionBar.Action(R.drawable.ic_top_bar_back) {

		@Override
		protected void onAction() {
			getActivity().finish();
		}
	};

	/**
	 * Callback received when a new {@link android.support.v4.content.Loader} task ends.
	 */
	@Override
	public void onLoadFinished(Loader<List<Contact>> currentLoader, List<Contact> cachedContacts) {
		onContactsLoaded(currentLoader, cachedContacts);
	}

	/**
	 * Stores the loaded contacts in the static cache.
	 *
	 * @param cachedContacts - cached list of contacts
	 */
	private static void setCachedContacts(List<Contact> cachedContacts) {
		AddressBookFragment.cachedContacts = cachedContacts;
	}

	/**
	 * Clear the cached contacts. This has no effect if there is no cached data
	 */
	private static void clearCachedContacts() {
		if (cachedContacts != null) {
			cachedContacts.clear();
			cachedContacts = null;
		}
	}

	private static void trimCachedContacts() {
		if (cachedContacts != null && cachedContacts.size() > 0) {
			// Trim the list of results to a fixed size.
			// Trimming the list here allows us to keep the memory working set slim.
			int limit = Math.min(cachedContacts.size(), MAX_CACHED_CONTACTS);
			cachedContacts = cachedContacts.subList(0, limit);
		}
	}

	/**
	 * Get the cached list of contacts, if it exists.
	 *
	 * @return A {@link java.util.List<Contact>} containing a reference to the current list of
	 *         cached contacts; null if there's no cache and result should be (re)loaded.
	 */
	public static List<Contact> getCachedContacts() {
		return cachedContacts;
	}

	public static AddressBookFragment newInstance() {
		AddressBookFragment fragment = new AddressBookFragment();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Unchecked cast: a host that does not implement ContactSelectionListener raises
		// ClassCastException here at attach time.
		contactSelectListener = (ContactSelectionListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A cached list is shown immediately; only a load with an empty cache shows the progress
		// dialog, which onContactsLoaded hides.
		if (getCachedContacts() != null) {
			showContacts(getCachedContacts());
		} else {
			showProgress();
		}
		// Prepare the loader. Either re-connect with an existing one,
		// or start a new one.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View addressBookView = inflater.inflate(R.layout.address_book,
				container, false);

		contactList = (ListView) addressBookView.findViewById(R.id.list);
		contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Contact contact = (Contact) contactList.getAdapter().getItem(
						position);
				contactSelectListener.onContactSelected(contact);
			}
		});
		contactList.setDivider(null);

		actionBar = (ActionBar) addressBookView.findViewById(R.id.top_bar);
		actionBar.setLeftAction(backAction);
		ActionBar topBar = (ActionBar) addressBookView
				.findViewById(R.id.top_bar);
		topBar.setTitle(R.string.contacts);

		Flurry.logContactsView();
		return addressBookView;
	}

	private void showProgress() {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog
				.setMessage(getActivity().getString(R.string.mailbox_progress_load_addressbook));
		progressDialog.show();
	}

	private void hideProgress() {
		// The null check covers loads that finish when showProgress never ran, as when the cached
		// list was shown instead.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void showContacts(List<Contact> result) {
		if (result != null) {
			// The first result creates and attaches the adapter. Later results reuse it, replacing
			// its list and notifying it so the rows redraw.
			if (contactList.getAdapter() == null) {
				contactsAdapter = new ContactAdapter(result, getActivity());
				contactList.setAdapter(contactsAdapter);
			} else {
				contactsAdapter.setContacts(result);
				contactsAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public Loader<List<Contact>> onCreateLoader(int id, Bundle args) {
		// The LoaderManager calls this only when no loader with id 0 exists yet; the fragment's
		// activity becomes the loader's context.
		return new ContactsLoader(getActivity());
	}

	public void onContactsLoaded(Loader<List<Contact>> loader, List<Contact> result) {
		hideProgress();

		showContacts(result);
		// Later fragments read this cache in onActivityCreated, and onDestroy trims it.
		setCachedContacts(result);

		// When the merged list has no contacts from either source, a short toast is shown; the
		// empty list is still cached.
		if (result.size() == 0) {
			Toast.makeText(getActivity(), getString(R.string.contacts_empty_addressbook),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Contact>> loader) {
		// Not implemented
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		trimCachedContacts();
	}

	private static class ContactsLoader extends AsyncTaskLoader<List<Contact>> {
		private final Context context;
		private List<Contact> cachedResult = null;

		public ContactsLoader(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		public List<Contact> loadInBackground() {
			return loadContacts();
		}

		public List<Contact> loadContacts() {
			// The set merges both sources so that contacts equal by Contact's equals and hashCode
			// appear once. The list copied from it is then sorted with ContactComparator.
			Set<Contact> contacts = new HashSet<Contact>();
			contacts.addAll(loadLocalContacts());
			contacts.addAll(SystemContactsProviderHelper.getSystemContacts(context));

			// The sorted list is also kept in cachedResult so onStartLoading can hand it out again
			// without another query.
			cachedResult = new ArrayList<Contact>(contacts);
			contacts.clear();
			Collections.sort(cachedResult, new ContactComparator());
			return cachedResult;
		}

		private List<Contact> loadLocalContacts() {
			String[] columns = { "_id", "email", "name", "lastname", "display_name" };
			List<Contact> contacts = null;
			Cursor cs = null;
			try {
				// No selection or sort order is passed; the order comes only from the later sort.
				cs = context.getContentResolver().query(Contact.CONTENT_URI, columns,
						null, null, null);
				if (cs != null) {
					// A null cursor leaves contacts null, which falls through to an empty list
					// below; the finally closes the cursor even if reading a row throws.
					contacts = new ArrayList<Contact>(cs.getCount());
					for (cs.moveToFirst(); !cs.isAfterLast(); cs.moveToNext()) {
						contacts.add(readContact(cs));
					}
				}
			} finally {
				if (cs != null) {
					cs.close();
				}
			}
			if (contacts == null) {
				contacts = new ArrayList<Contact>();
			}
			return contacts;
		}

		private static Contact readContact(Cursor cs) {
			String displayName = null;
			// Indexes follow the columns array: 1 is email, 2 name, 3 lastname and 4 display_name.
			// Column 0, _id, is queried but not read.
			String email = cs.getString(1);
			String firstName = cs.getString(2);
			String lastName = cs.getString(3);
			String nameToDisplay = cs.getString(4);
			return new Contact(email, firstName, lastName, nameToDisplay, 0, displayName);
		}

		@Override
		public void deliverResult(List<Contact> result) {
			setResult(result);
		}

		@Override
		public void onCanceled(List<Contact> result) {
			onCancelledResult(result);
		}

		/* Runs on the UI thread */
		public void setResult(List<Contact> result) {
			// The result is stored in cachedResult in every case, but it reaches the
			// LoaderManager, and so onLoadFinished, only while the loader is started; a stopped
			// loader keeps it for the next onStartLoading.
			if (isReset()) {
				// An async query came in while the loader is reset
				if (result != null) {
					releaseResult(result);
				}
			}
			cachedResult = result;
			if (isStarted()) {
				super.deliverResult(result);
			}

			if (result != null) {
				releaseResult(result);
			}
		}

		@Override
		protected void onStartLoading() {
			// A stored result is delivered straight away. Only the first start, or a start after
			// onReset cleared the result, runs loadInBackground.
			if (cachedResult != null) {
				setResult(cachedResult);
			} else {
				forceLoad();
			}
		}

		/**
		 * Handles a request to stop the Loader.
		 */
		@Override
		protected void onStopLoading() {
			// Attempt to cancel the current load task if possible.
			cancelLoad();
		}

		/*
		 * Runs on the UI thread
		 */
		public void onCancelledResult(List<Contact> result) {
			super.onCanceled(result);
			releaseResult(result);
		}

		/**
		 * Handles a request to completely reset the Loader.
		 */
		@Override
		protected void onReset() {
			super.onReset();

			// Ensure the loader is stopped
			onStopLoading();

			// At this point we can release the resources associated with the cached result
			// if needed.
			if (cachedResult != null) {
				releaseResult(cachedResult);
				cachedResult = null;
			}
		}

		protected void releaseResult(List<Contact> apps) {
			// No resources to release at the moment.
		}
	}

	private static class ContactComparator implements Comparator<Contact> {

		@Override
		public int compare(Contact lhs, Contact rhs) {
			int result;
			String lhsName;
			String rhsName;
			// Orders by last name, or by display name when the last name is null, ignoring case.
			// For example, last name "Adams" sorts before a contact with no last name and display
			// name "bob". Equal names fall back to the email, also ignoring case.
			lhsName = lhs.getLastName() != null ? lhs.getLastName() : lhs.getDisplayName();

			rhsName = rhs.getLastName() != null ? rhs.getLastName() : rhs.getDisplayName();
			result = lhsName.compareToIgnoreCase(rhsName);
			if (result == 0) {
				result = lhs.getEmail().compareToIgnoreCase(rhs.getEmail());
			}
			return result;
		}
	}
}
