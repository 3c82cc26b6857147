/*
 * Backs a list for choosing an account: each row shows the account's login and is enabled only
 * while ChooseAccountActivity.isLoginSmsPending reports true for that login, which is checked
 * through the system AccountManager on every call.
 */
package ru.pelraro.fragments.adapter;

import android.accounts.AccountManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailbox.content.VirtualAccount;

public class AccountChooserAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<VirtualAccount<?>> accounts;

    @Override
    public Object getItem(int position) {
        return getAccount(position);
    }

    public AccountChooserAdapter(Context context, List<VirtualAccount<?>> accounts) {
        inflater = LayoutInflater.from(context);
        this.accounts = accounts;
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    public VirtualAccount getAccount(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder as its tag, so only a fresh inflation
        // creates one and findViewById runs once per row view.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.account_chooser_list_item, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        }
        holder = (ViewHolder) convertView.getTag();

        holder.nameView.setText(accounts.get(position).getLogin());
        // Greys the text to match isEnabled, which the list also consults to decide whether the
        // row can be clicked.
        holder.nameView.setEnabled(isEnabled(position));

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Looked up from the inflater's context on each call, so every row bind performs an
        // account lookup.
        final AccountManager accountManager = AccountManager.get(inflater.getContext());
        VirtualAccount account = accounts.get(position);
        return ChooseAccountActivity.isLoginSmsPending(
                accountManager, account.getLogin());
    }

    private static class ViewHolder {
        private TextView nameView;
    }
}
