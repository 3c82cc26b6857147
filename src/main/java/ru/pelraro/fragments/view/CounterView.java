/*
 * A text badge whose updateView picks one of three looks. Ad mode shows a fixed-size ad background
 * with no text. A positive count shows the number on a counter background at wrap-content size.
 * Anything else hides the view but keeps its space. Each setter stores its value and then calls
 * updateView, so the view reflects the latest count and mode.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.my.mail.R;

public class CounterView extends FontTextView {

    /**
     * Counts at or above this show the max-value label instead of digits: 999 shows "999", while
     * 1000 or 5000 show the label.
     */
    public static final int MAX_DISPLAY_COUNT = 1000;

    private boolean adMode = false;
    private int adWidth;
    private int adHeight;

    private int count = 0;

    public CounterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        adWidth = (int) context.getResources().getDimension(R.dimen.adman_top_bar_main_icon_width);
        adHeight = (int) context.getResources().getDimension(R.dimen.adman_top_bar_main_icon_height);
    }

    public CounterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CounterView(Context context) {
        this(context, null);
    }

    private void updateView() {
        // Ad mode wins over the count; the stored count is kept and shown again after unsetAdMode.
        if (adMode) {
            setBackgroundResource(R.drawable.ic_adman_main_bg);
            setText("");
            // The cast needs RelativeLayout.LayoutParams to be assigned already, so these looks
            // work only once the view sits in a RelativeLayout.
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
            layoutParams.width = adWidth;
            layoutParams.height = adHeight;
            setLayoutParams(layoutParams);
            setVisibility(View.VISIBLE);
        } else if (count > 0) {
            setBackgroundResource(R.drawable.top_bar_counter_bg);
            setText(count >= MAX_DISPLAY_COUNT ? getResources().getString(R.string.action_bar_counter_max_value_exceeds_label) : String.valueOf(count));
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
            layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            setLayoutParams(layoutParams);
            setVisibility(View.VISIBLE);
        } else {
            // Zero and negative counts hide the badge; INVISIBLE keeps its space in the layout.
            setVisibility(View.INVISIBLE);
        }
    }

    public void setCount(int count) {
        this.count = count;
        updateView();
    }

    public void setAdMode() {
        adMode = true;
        updateView();
    }

    public void unsetAdMode() {
        adMode = false;
        updateView();
    }
}
