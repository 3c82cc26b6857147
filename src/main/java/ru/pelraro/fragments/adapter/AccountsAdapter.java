/*
 * Lists the application's virtual accounts. Each row shows an avatar, the login, the owner's full
 * name from the system account store and an unread counter. The list is loaded from the data
 * manager at construction and reloaded whenever the registered observer hears of changes to
 * accounts or mail messages, so counters follow new mail. The observer stays registered with the
 * shared data manager until release is called, so owners must call release when the list goes
 * away. The first row uses its own layout, kept apart from the others through two view types.
 */
package ru.pelraro.fragments.adapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.fragments.view.AccountImageView;
import ru.pelraro.mailbox.content.VirtualAccount;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.util.bitmapfun.upgrade.MailImageLoader;

@Log.LogConfig(level = Log.Level.W, tag = "AccountsAdapter")
public class AccountsAdapter extends BaseAdapter{

    /**
     * Caches a row's child views so getView looks them up once per inflated row; mailsLabel is
     * null for layouts lacking account_mails_label.
     */
    static class AccountViewHolder {
        AccountImageView avatar;
        TextView name;
        TextView mailsLabel;
        TextView counter;
    }

    private Context context;

    private static final int VIEW_TYPE_FIRST = 0;
    private static final int VIEW_TYPE_REGULAR = 1;

    private final LayoutInflater inflater;
    
    private final String maxCounterLabel;

    /**
     * Replaced as a whole on each reload; set by the constructor before any row is requested.
     */
    private List<VirtualAccount<?>> accounts;

    private final int avatarSize;

    private final CommonDataManager dataManager;
    
    private final MailImageLoader imageLoader;
    
    private final Log log = Log.forClass(AccountsAdapter.class);

    private AccountManager accountManager;
    
    /**
     * Listens for both single items and directories of accounts and of mail messages.
     */
    private final ResourceObserver accountsObserver = new ResourceObserver("vnd.android.cursor.item/vnd.com.my.mailbox.content.accounts",
            "vnd.android.cursor.dir/vnd.com.my.mailbox.content.accounts",
            "vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_message",
            "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message") {

        @Override
        public void onChanged() {
            // Reloads before notifying, so observers of this resource see the fresh list.
            reloadAccounts();
            super.onChanged();
        }

        @Override
        public void onInvalidated() {
            // Treats invalidation like a change, so the list is reloaded and change observers run
            // before invalidation observers.
            this.onChanged();
            super.onInvalidated();
        }

    };

    public AccountsAdapter(Context context) {
        final Resources res = context.getResources();
        this.avatarSize = (int) res.getDimension(R.dimen.account_avatar_size);
        this.imageLoader = ((MailApplication) context.getApplicationContext()).getImageLoader();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.accountManager = AccountManager.get(context);
        this.dataManager = ((MailApplication) context.getApplicationContext()).getDataManager();
        // Registered before the first load, so a change arriving in between still causes a reload.
        dataManager.registerObserver(accountsObserver);
        maxCounterLabel = context.getString(R.string.action_bar_counter_max_value_exceeds_label);
        this.context = context;
        reloadAccounts();
    }

    public void release() {
        dataManager.unregisterObserver(accountsObserver);
    }

    private void reloadAccounts() {
        accounts = dataManager.getVirtualAccounts();
        notifyDataSetChanged();
    }

    public VirtualAccount<?> getAccount(int position) {
        return accounts.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getAccount(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view always comes from a row of the same view type, so the layout and holder
        // only need building for new views.
        if (convertView == null) {
            final boolean firstElement = getItemViewType(position) == VIEW_TYPE_FIRST;
            convertView = inflater.inflate(firstElement ? R.layout.account_list_item_first : R.layout.account_list_item, parent, false);
            final AccountViewHolder holder = new AccountViewHolder();
            holder.avatar = (AccountImageView) convertView.findViewById(R.id.account_avatar);
            holder.name = (TextView) convertView.findViewById(R.id.account_name);
            holder.counter = (TextView) convertView.findViewById(R.id.account_counter);
            holder.mailsLabel = (TextView) convertView.findViewById(R.id.account_mails_label);
            convertView.setTag(holder);
        }
        bindAccount(convertView, accounts.get(position));
        // Stores the row's position under a keyed tag, separate from the holder kept in the plain
        // tag.
        convertView.setTag(R.id.account_list, position);
        return convertView;
    }

    private void bindAccount(final View v, final VirtualAccount<?> account) {
        final AccountViewHolder holder = (AccountViewHolder) v.getTag();
        final String login = account.getLogin();
        String fullName = getFullName(login);
        imageLoader.displayAvatar(holder.avatar, login, fullName, avatarSize, context);
        // Marks the avatar of the account the data manager reports as current.
        holder.avatar.setHighlighted(account.isCurrent(dataManager));
        bindCounter(holder.counter, account.getUnreadCount());
        holder.name.setText(login);
        if (holder.mailsLabel != null) {
            // Hides the name line when neither a first nor a last name is stored, instead of
            // showing an empty line.
            holder.mailsLabel.setVisibility(TextUtils.isEmpty(fullName) ? View.GONE : View.VISIBLE);
            holder.mailsLabel.setText(fullName);
        }
    }

    /**
     * Joins the stored first and last names with one space and leaves out any that is empty. With
     * only a first name the result is that name alone, and with neither it is an empty string.
     */
    private String getFullName(final String login) {
        String fullName;
        Account account = new Account(login, "com.my.mail");
        String firstName = accountManager.getUserData(account, "account_key_first_name");
        String lastName = accountManager.getUserData(account, "account_key_last_name");
        List<String> names = new ArrayList<String>();
        if (!TextUtils.isEmpty(firstName)) {
            names.add(firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            names.add(lastName);
        }
        fullName = TextUtils.join(" ", names);
        return fullName;
    }

    private void bindCounter(TextView counter, int value) {
        // INVISIBLE rather than GONE keeps the counter's space in the row layout.
        if (value == 0) {
            counter.setVisibility(View.INVISIBLE);
        } else {
            // Counts of 1000 or more show the fixed overflow label; for example, 1500 shows the
            // label while 999 shows "999".
            counter.setText(value >= 1000 ? maxCounterLabel : String.valueOf(value));
            counter.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 gets the first-row layout.
        return position == 0 ? VIEW_TYPE_FIRST : VIEW_TYPE_REGULAR;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
