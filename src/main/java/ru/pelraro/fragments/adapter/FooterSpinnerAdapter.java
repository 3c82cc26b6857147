/*
 * Shows spinner items with the reg_spinner_dropdown layout and gives only the last item a click
 * listener.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.my.mail.R;

import java.util.List;

public class FooterSpinnerAdapter extends ArrayAdapter<String> {
    private View.OnClickListener clickListener;

    public FooterSpinnerAdapter(Context context, List<String> spinnerItems, View.OnClickListener listener) {
        super(context, R.layout.reg_spinner_dropdown, R.id.text, spinnerItems);
        this.clickListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Only the last position gets the listener (position 3 of 4 items), and it is clickable
        // only when a listener was given.
        if(position == getCount()-1) {
            view.setOnClickListener(clickListener);
            view.setClickable(clickListener != null);
        }
        return view;
    }
}
