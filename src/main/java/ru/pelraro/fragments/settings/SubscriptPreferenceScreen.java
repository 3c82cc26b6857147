/*
 * Preference screen that, once attached to a hierarchy, adds one text-entry child for each mail
 * account returned by the application's data manager. Each child is an AccountSubscriptPreference
 * keyed by AccountSubscriptPreference.prefixedKey of the login, with the login as its title and
 * dialog title.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.util.AttributeSet;

import org.holoeverywhere.preference.EditTextPreference;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.PreferenceScreen;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.MailboxProfile;

public class SubscriptPreferenceScreen extends PreferenceScreen {

    /**
     * Kept from the constructor for the account lookup and for building children.
     */
    Context context;

    public SubscriptPreferenceScreen(Context context) {
        super(context);
        this.context = context;
    }

    public SubscriptPreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public SubscriptPreferenceScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);

        // Children are added only after super has attached the screen, so they join a hierarchy
        // that already has its PreferenceManager.
        addAccountPreferences();
    }

    private void addAccountPreferences() {
        for (MailboxProfile profile : ((MailApplication) context.getApplicationContext()).getDataManager().getAccounts()) {
            addPreference(createAccountPreference(profile));
        }
    }

    private Preference createAccountPreference(MailboxProfile profile) {
        EditTextPreference preference = new AccountSubscriptPreference(context, profile.getLogin());
        preference.setTitle(profile.getLogin());
        preference.setKey(AccountSubscriptPreference.prefixedKey(profile.getLogin()));
        preference.setDialogTitle(profile.getLogin());

        return preference;
    }
}
