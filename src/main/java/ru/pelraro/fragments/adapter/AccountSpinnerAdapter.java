/*
 * Feeds a spinner with the mailbox profiles returned by the application's data manager, showing
 * each profile's login in place of its toString text. The adapter also acts as the spinner's
 * selection listener. It must be registered as one, because selection events are what store the
 * chosen position and redraw the drop-down rows to highlight it.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.my.mail.R;

import org.holoeverywhere.widget.AdapterView;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.view.HighlightedTextView;
import ru.pelraro.mailbox.content.MailboxProfile;

public class AccountSpinnerAdapter extends ArrayAdapter<MailboxProfile> implements AdapterView.OnItemSelectedListener {

    /**
     * Position of the selected profile, or -1 when nothing is selected; only getDropDownView reads
     * it.
     */
    private int selectedPosition = -1;

    public AccountSpinnerAdapter(Context context) {
        super(context, R.layout.account_chooser_item, R.id.account_name,
                ((MailApplication) context.getApplicationContext()).getDataManager().getAccounts());
        setDropDownViewResource(R.layout.account_chooser_item_dropdown);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view = super.getView(position, convertView, parent);
        bindAccountName(position, view);
        return view;
    }

    /**
     * Overwrites the text ArrayAdapter set from toString; both the closed and the drop-down
     * layouts need an account_name view.
     */
    private void bindAccountName(final int position, final View v) {
        final TextView nameView = (TextView) v.findViewById(R.id.account_name);
        nameView.setText(getItem(position).getLogin());
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        final View view = super.getDropDownView(position, convertView, parent);
        bindAccountName(position, view);

        // With -1 stored, no row matches, so none is highlighted.
        final boolean isHighlighted = selectedPosition >= 0 && selectedPosition == position;
        // The cast requires account_name in the drop-down layout to be a HighlightedTextView,
        // while the closed layout needs only a TextView.
        final HighlightedTextView nameView = (HighlightedTextView) view.findViewById(R.id.account_name);
        nameView.setHighlighted(isHighlighted);
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Profiles with an empty password are shown but can't be picked.
        return !getItem(position).isEmptyPassword();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        selectedPosition = position;
        // Redraws the open drop-down so the highlight moves to the new row.
        notifyDataSetChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        selectedPosition = -1;
        notifyDataSetChanged();
    }
}
