/*
 * Shows one contact's name, email and avatar, with actions on that address: open SearchActivity
 * with a search for it, start a new message, copy it to the clipboard and, in one account state,
 * add a mail filter. newInstance stores the ContactInfo in the argument Bundle. onCreate reads it
 * back, and onCreateView and every action use it. onAttach takes the shared image loader from
 * MailApplication before onCreateView draws the avatar with it. Each button logs a Flurry event
 * first, then starts an activity or copies text.
 */
package ru.pelraro.fragments.mailbox;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.my.mail.R;

import java.io.Serializable;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.SearchActivity;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;
import ru.pelraro.util.bitmapfun.upgrade.MailImageLoader;

@SuppressLint("ValidFragment")
public class ContactInfoFragment extends Fragment {

    private static final String CONTACT_INFO_ARG = "contactInfo";
    private ContactInfo contactInfo;
    private ActionBar actionBar;
    private MailImageLoader imageLoader;

    /**
     * Contact data handed in through the arguments; being Serializable lets it sit in the Bundle.
     * altEmail is used only as the compose recipient, while name and email feed the display,
     * search, copy and filter.
     */
    public static class ContactInfo implements Serializable {
        public final String name;
        public final String email;
        public final String altEmail;

        public ContactInfo(String name, String email, String altEmail) {
            this.name = name;
            this.email = email;
            this.altEmail = altEmail;
        }

        public String getAvatarUrl(Context context, int size) {
            return AvatarUrlCreator.createAvatarUrl(context, email, name, size);
        }
    }

    public static ContactInfoFragment newInstance(ContactInfo contactInfo) {
        ContactInfoFragment fragment = new ContactInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable(CONTACT_INFO_ARG, contactInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Assumes the application context is MailApplication; the loader is needed later by
        // onCreateView.
        MailApplication application = (MailApplication) activity.getApplicationContext();
        imageLoader = application.getImageLoader();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be built with newInstance; without arguments getArguments() is null
        // and this line throws.
        contactInfo = (ContactInfo) getArguments().getSerializable(CONTACT_INFO_ARG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_info, container, false);

        String fullName = contactInfo.name;
        // A null or whitespace-only name falls back to the email, so a name of "  " shows the
        // address as the title and inside the all-letters label.
        if (fullName == null || fullName.trim().length() == 0) {
            fullName = contactInfo.email;
        }
        ((TextView) view.findViewById(R.id.contact_name)).setText(fullName);

        ((TextView) view.findViewById(R.id.contact_email)).setText(contactInfo.email);

        String allLettersLabel = getString(R.string.mapp_contact_all_letters, fullName);
        ((TextView) view.findViewById(R.id.contact_all_mails_label)).setText(allLettersLabel);

        view.findViewById(R.id.action_search_all_mails).setOnClickListener(searchAllMailsListener);
        view.findViewById(R.id.action_compose).setOnClickListener(composeListener);
        view.findViewById(R.id.action_copy_email).setOnClickListener(copyEmailListener);

        MailApplication application = (MailApplication) getActivity().getApplicationContext();
        CommonDataManager manager = application.getDataManager();
        AccountManager accountManager = AccountManager.get(getActivity());
        // The add-filter row is made visible and wired only when isLoginSmsPending returns true
        // for the current profile login; otherwise it keeps its inflated visibility.
        if (ChooseAccountActivity.isLoginSmsPending(accountManager, manager.getMailboxContext().getProfile().getLogin())) {
            view.findViewById(R.id.add_filter_layout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.action_contact_filter).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openAddFilter();
                }
            });
        }
        // getDimension gives pixels as a float; the cast truncates it, for example 48.75 becomes
        // 48.
        int profileIconSize = (int) getResources().getDimension(R.dimen.contact_info_avatar_size);
        imageLoader.displayAvatarForCurrentAccount((ImageView) view.findViewById(R.id.contact_avatar), contactInfo.email, contactInfo.name, profileIconSize, getActivity());

        actionBar = (ActionBar) view.findViewById(R.id.top_bar);
        actionBar.setLeftAction(backButtonAction);
        actionBar.setTitle(R.string.profile);
        Flurry.logContactInfoView();
        return view;
    }

    private void openAddFilter() {
        MailApplication application = (MailApplication) getActivity().getApplicationContext();
        CommonDataManager manager = application.getDataManager();
        // The action name comes from a string resource; the extras carry the current login and a
        // one-element array holding the contact's email.
        Intent intent = new Intent(getString(R.string.action_add_filter));
        intent.putExtra("account_name", manager.getMailboxContext().getProfile().getLogin());
        intent.putExtra("from_emails", new String[]{contactInfo.email});
        startActivity(intent);
    }

    /**
     * The back arrow hands off to the activity's normal back handling.
     */
    private final ActionBar.Action backButtonAction = new ActionBar.Action(R.drawable.ic_top_bar_back) {
        @Override
        protected void onAction() {
            getActivity().onBackPressed();
        }
    };

    /**
     * The listener fields are set when the fragment is constructed, so they are non-null when
     * onCreateView attaches them.
     */
    View.OnClickListener composeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Flurry.logContactInfoNewMail();
            composeEmail();
        }
    };
    View.OnClickListener searchAllMailsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Flurry.logContactInfoSearchAllMails();
            searchAllMails();
        }
    };

    View.OnClickListener copyEmailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Flurry.logContactInfoCopyEmail();
            copyEmail();
        }
    };

    void composeEmail() {
        // ACTION_SEND is limited to this app's own package, and the recipient is altEmail, not
        // email.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("text/plain");
        intent.setPackage(getActivity().getPackageName());
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{contactInfo.altEmail});
        startActivity(intent);
    }

    void searchAllMails() {
        // The search is built from the contact's primary email, and NO_ANIMATION opens the results
        // without a transition.
        Intent intent = new Intent(getActivity(), SearchActivity.class);
        intent.putExtra("extra_search_query", new MailboxSearch(contactInfo.email));
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * android.text.ClipboardManager is the deprecated plain-text clipboard API, hence the
     * suppression; a toast confirms the copy.
     */
    @SuppressWarnings("deprecation")
    private void copyEmail() {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(contactInfo.email);
        Toast.makeText(getActivity(), R.string.mapp_contact_copied, Toast.LENGTH_SHORT).show();
    }
}
