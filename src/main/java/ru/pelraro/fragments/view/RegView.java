/*
 * Registration form row built when it is constructed. It reads the RegView attributes, with
 * regViewStyle as the default style, and inflates the chosen layout into itself. It then applies
 * the title, background, minimum height and gravity. Later title and error calls all go through
 * the inflated ErrorTextView whose id is title.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableRow;

import com.my.mail.R;

import ru.pelraro.registration.ui.RegViewInterface;

public class RegView extends TableRow implements RegViewInterface {
    private ErrorTextView titleView;

    public RegView(Context context) {
        this(context, null);
    }

    public RegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = null;
        try {
            // Values missing from the XML attributes fall back to the theme's regViewStyle.
            a = getContext().obtainStyledAttributes(attrs, R.styleable.RegView, R.attr.regViewStyle, 0);
            String title = a.getString(3);
            // Index 4 picks the row layout, and R.layout.reg_view is the default. Whichever layout
            // is used must contain an ErrorTextView with the id title, or the cast and later calls
            // fail.
            int layoutId = a.getResourceId(4, R.layout.reg_view);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(layoutId, this, true);
            titleView = (ErrorTextView) view.findViewById(R.id.title);

            // A title is applied only when the attribute is present; otherwise the text from the
            // layout stays.
            if (title != null) {
                titleView.setText(title);
            }

            // Background, minimum height and gravity come from indices 1, 2 and 0. A missing
            // minimum height becomes 0.
            setBackgroundDrawable(a.getDrawable(1));
            setMinimumHeight((int) a.getDimension(2, 0));
            setGravity(a.getInt(0, 19));
        } finally {
            // The attribute array is recycled in finally, so it is released even if inflation
            // throws.
            if (a != null) {
                a.recycle();
            }
        }

    }

    @Override
    public String getTitleText() {
        return titleView.getText().toString();
    }

    @Override
    public void setError(boolean error) {
        titleView.setError(error);
    }
}
