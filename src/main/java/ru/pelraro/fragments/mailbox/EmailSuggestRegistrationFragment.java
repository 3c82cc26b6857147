/*
 * Registration form that offers email suggestions in an autocomplete drop-down on the email field
 * and supplies fixed field lookups, a confirmation intent and logging hooks to the abstract
 * registration flow. Suggestions arrive through setEmailSuggestions and are shown at once only if
 * the email field has focus. The first drop-down holds at most three entries plus a show-more
 * item, and the adapter also gets a listener that reopens the drop-down with the full list.
 * Choosing an entry writes only its local part into the field. Static helpers keep a count of
 * registrations in the default shared preferences.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.widget.AutoCompleteTextView;

import ru.pelraro.fragments.adapter.FooterSpinnerAdapter;
import ru.pelraro.mailapp.ConfirmationMyComActivity;
import ru.pelraro.registration.ui.AbstractRegistrationFragment;
import ru.pelraro.registration.ui.RegViewInterface;
import ru.pelraro.util.Flurry;

public abstract class EmailSuggestRegistrationFragment extends AbstractRegistrationFragment {
    /**
     * Cap for the first drop-down; longer lists are cut to this many entries plus a show-more
     * item.
     */
    private static final int MAX_SUGGESTIONS = 3;
    private static final String REGISTRATION_COUNT_KEY = "key_registration_count";

    /**
     * Set in onCreateView; setEmailSuggestions and the click handlers dereference it, so they must
     * not run before the view exists.
     */
    private AutoCompleteTextView emailField;
    /**
     * Full list from the last setEmailSuggestions call, kept so the listener can rebuild the
     * drop-down with every entry.
     */
    private List<String> emailSuggestions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        emailField = (AutoCompleteTextView) view.findViewById(R.id.email);
        return view;
    }

    @Override
    protected void setEmailSuggestions(List<String> suggestions) {
        this.emailSuggestions = suggestions;
        // Without focus the list is only stored, and nothing here shows it later.
        boolean shouldShowSuggestions = emailField.isFocused();
        if (shouldShowSuggestions) {
            showSuggestions();
        }
    }

    @Override
    protected RegViewInterface getSurNameRegView(View view) {
        return (RegViewInterface) view.findViewById(R.id.last_name);
    }

    @Override
    protected RegViewInterface getFirstNameRegView(View view) {
        return (RegViewInterface) view.findViewById(R.id.username);
    }

    @Override
    protected int getSex() {
        return 1;
    }

    @Override
    protected String getPassword() {
        return null;
    }

    @Override
    protected Intent getConfirmationIntent() {
        return new Intent(getActivity(), ConfirmationMyComActivity.class);
    }

    private void showSuggestions() {
        List<String> emails = limitSuggestions(emailSuggestions, getActivity());
        FooterSpinnerAdapter adapter = new FooterSpinnerAdapter(getActivity(), emails,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        emailField.dismissDropDown();
                        // Rebuilds the drop-down from the full stored list with no listener, and
                        // that list gets no show-more item appended.
                        FooterSpinnerAdapter adapter = new FooterSpinnerAdapter(getActivity(),
                                emailSuggestions, null);
                        emailField.setAdapter(adapter);
                        emailField.showDropDown();
                    }
                });
        // The item listener stays on the field when the adapter is swapped, so clicks in the
        // expanded list go through it too.
        emailField.setOnItemClickListener(new EmailSuggestionClickListener());
        emailField.setAdapter(adapter);
        emailField.showDropDown();
    }

    private static List<String> limitSuggestions(List<String> suggestions, Context context) {
        List<String> emails = new ArrayList<String>();
        // Example: five suggestions give the first three plus the show-more label, four items in
        // all; three or fewer are returned as the same list object, not a copy.
        if (suggestions.size() > MAX_SUGGESTIONS) {
            emails.addAll(suggestions.subList(0, MAX_SUGGESTIONS));
            emails.add(context.getString(R.string.show_more));
        } else {
            emails = suggestions;
        }
        return emails;
    }

    protected void setEmailLocalPart(String value) {
        // Keeps the part before the first '@', so "user@host" becomes "user", a value without '@'
        // is kept whole, and the cursor is then placed at the end.
        String[] splittedValue = value.split("@");
        emailField.setText(splittedValue[0]);
        emailField.setSelection(splittedValue[0].length());
    }

    @Override
    protected void onConfirmationShow() {
        Flurry.logRegistrationSignUp();
    }

    /**
     * Each failure hook only logs a fixed label string and leaves the form unchanged.
     */
    @Override
    protected void onEmailValidatorFailed() {
        Flurry.logRegistrationError("email_local_validator_failed");
    }

    @Override
    protected void onSecondNameValidatorFailed() {
        Flurry.logRegistrationError("first_name_local_validator_failed");
    }

    @Override
    protected void onFirstNameValidatorFailed() {
        Flurry.logRegistrationError("second_name_local_validator_failed");
    }

    @Override
    protected void onSecondNameNameServerError() {
        Flurry.logRegistrationError("second_name_server_error");
    }

    @Override
    protected void onFirstNameServerError() {
        Flurry.logRegistrationError("first_name_server_error");
    }

    @Override
    protected void onDomainServerError() {
        Flurry.logRegistrationError("domain_server_error");
    }

    @Override
    protected void onEmailServerError() {
        Flurry.logRegistrationError("email_server_error");
    }

    @Override
    protected void onPasswordServerError() {
        Flurry.logRegistrationError("password_server_error");
    }

    private class EmailSuggestionClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Takes the item from the current adapter rather than the field text, and toString
            // turns it into the value passed on.
            Object selectedEmail = parent.getAdapter().getItem(position);
            setEmailLocalPart(selectedEmail.toString());
        }
    }

    public static int getRegistrationCount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when nothing has been stored yet.
        return prefs.getInt(REGISTRATION_COUNT_KEY, 0);
    }

    /* package */static final void incrementRegistrationCount(Context context) {
        // Example: a stored count of 2 is written back as 3; commit writes synchronously on the
        // calling thread.
        int count = getRegistrationCount(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt(REGISTRATION_COUNT_KEY, count + 1).commit();
    }
}
