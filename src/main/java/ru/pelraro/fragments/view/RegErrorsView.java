/*
 * Error list for the registration form. addError only stores messages, and show() inflates one
 * reg_err_item row per stored message into the container and makes it visible. removeAndHide
 * clears both the messages and the rows and hides the container. show() appends rows for the whole
 * list each time it is called, so callers clear with removeAndHide before building a new set.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;

import org.holoeverywhere.widget.LinearLayout;

import ru.pelraro.registration.ui.RegErrorsViewInterface;

public class RegErrorsView extends LinearLayout implements RegErrorsViewInterface {

    public RegErrorsView(Context context) {
        this(context, null);
    }

    public RegErrorsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RegErrorsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void addError(String err) {
        errors.add(err);
    }

    @Override
    public void removeAndHide() {
        // When no messages are stored nothing is removed, and the container's visibility is left
        // unchanged.
        if (!errors.isEmpty()) {
            // Removing the list from itself empties it.
            errors.removeAll(errors);
            container.removeAllViews();
            container.setVisibility(GONE);
        }
    }

    @Override
    public void show() {
        View divider = null;
        if (inflater != null) {
            for (int i = 0; i < errors.size(); ++i) {
                // The row is inflated with no parent, so it gets explicit full-width, wrap-height
                // params before it is added.
                RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.reg_err_item, null);
                layout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                TextView err = (TextView) layout.findViewById(R.id.err_item);
                // Only the last row's divider is still referenced once the loop ends.
                divider = layout.findViewById(R.id.err_divider);
                err.setText(errors.get(i));
                container.addView(layout);
            }
        }
        // Hides the divider of the last row, so separators appear only between messages. With zero
        // messages the divider stays null, and the container is shown empty.
        if (divider != null)
            divider.setVisibility(GONE);
        container.setVisibility(VISIBLE);
    }

    /**
     * Called from the three-argument constructor, which the other constructors chain to, so the
     * list, inflater and container exist before any addError or show call.
     */
    public void init() {
        setOrientation(VERTICAL);
        errors = new ArrayList<String>();
        inflater = LayoutInflater.from(getContext());
        // Inflates the container layout attached to this view, then looks up the inner
        // linear_container that receives the error rows.
        View view = inflater.inflate(R.layout.reg_error_container, this);
        container = (LinearLayout) view.findViewById(R.id.linear_container);
    }

    private LayoutInflater inflater;
    private ArrayList<String> errors;
    private LinearLayout container;
}
