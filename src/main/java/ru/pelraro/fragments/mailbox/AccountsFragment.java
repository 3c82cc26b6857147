/*
 * Shows the account list as a side panel. The host activity must implement AccountSwitchListener
 * and is told which VirtualAccount the user tapped. A footer row starts the system add-account
 * flow, and two fixed rows open settings and feedback. The adapter is built anew in each
 * onCreateView and released in onDestroyView, so the two stay paired. The listener is held only
 * between onAttach and onDetach.
 */
package ru.pelraro.fragments.mailbox;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.my.mail.R;

import ru.pelraro.fragments.adapter.AccountsAdapter;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailbox.content.VirtualAccount;
import ru.pelraro.ui.AccountSwitchListener;
import ru.pelraro.util.Flurry;

public class AccountsFragment extends Fragment {

	private AccountSwitchListener callbacks;
	private ListView accountList;
	private AccountsAdapter accountAdapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast sits in a try only so a failure can be rethrown with a message naming the
		// activity and the interface it lacks, which makes a wrong host fail at attach time rather
		// than on the first tap.
		try {
			callbacks = (AccountSwitchListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement " + AccountSwitchListener.class.getSimpleName());
		}
	}

	@Override
	public void onDetach() {
		// Cleared so the fragment keeps no reference to the activity it has been detached from.
		callbacks = null;
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_accounts, container,
                false);

        View feedbackTextView = root.findViewById(R.id.feedback_layout);
        feedbackTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFeedback();
            }
        });

        View settingsTextView = root.findViewById(R.id.settings_layout);
        settingsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();

            }
        });

		accountList = (ListView) root.findViewById(R.id.account_list);
        // The footer scrolls with the list as its last row and carries its own click listener, so
        // adding an account does not go through the item listener below.
        View accountListFooterView = createAddAccountFooter();
        accountListFooterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addAccount2();
            }
        });
		accountList.addFooterView(accountListFooterView);
		accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Once a footer is added, parent.getAdapter() is the list's wrapping adapter,
				// which maps list positions to the account adapter's items, so the position can be
				// used as given.
				VirtualAccount account = (VirtualAccount) parent.getAdapter()
						.getItem(position);
				callbacks.switchAccount(account);
			}
		});
		// The application context keeps the adapter from holding the activity; a new adapter is
		// made each time the view is built.
		accountAdapter = new AccountsAdapter(
				getActivity().getApplicationContext());
		accountList.setAdapter(accountAdapter);

		return root;
	}

    private View createAddAccountFooter() {
        final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View addAccountListFooterView = layoutInflater.inflate(R.layout.account_add_list_item, null, false);
        addAccountListFooterView.setBackgroundResource(R.drawable.account_list_selector);
        return addAccountListFooterView;
    }

    private void addAccount2() {
        // Because an activity is passed, AccountManager starts the authenticator's add-account
        // screen for this account type by itself. No callback or handler is given, so the outcome
        // is not observed here.
        AccountManager.get(getActivity()).addAccount("com.my.mail", "ru.pelraro", null, null, getActivity(), null, null);
    }

    @Override
	public void onDestroyView() {
		// Pairs with the adapter built in onCreateView, so whatever it holds is let go before the
		// next view creates a new one.
		accountAdapter.release();
		super.onDestroyView();
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void openSettings() {
        Flurry.logSettingsView();
        startActivity(new Intent(getActivity(), SettingsActivity.class));
    }

    private void openFeedback() {
        Flurry.logAccountListFeedback();
        // The feedback screen is found through an implicit intent whose action comes from a string
        // resource, so any activity declaring that action with the default category can answer it.
        startActivity(new Intent(getString(R.string.action_feedback)).addCategory(
                Intent.CATEGORY_DEFAULT));
    }
}
