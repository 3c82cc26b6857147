/*
 * Header layout that swaps between a compact single recipient field and expanded separate To and
 * CC fields. The five view ids must be set before initViews resolves them. Focusing the compact
 * field expands the header and moves focus to To. Focus landing on any other child, or a popup
 * closing while neither To nor CC has focus, collapses it again, but only when To and CC hold no
 * bubbles.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class NewMailHeaderView extends LinearLayout {

    private CompoundLetterView toView;

    private CompoundLetterView ccView;

    protected CompoundLetterView bodyView;

    /**
     * Starts false, so the first expand request always applies.
     */
    private boolean expanded;
    private int toId;
    private int ccId;
    private int bodyId;
    private int anchorId;
    private int dividerId;

    public NewMailHeaderView(Context context) {
        super(context);
    }

    public NewMailHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public NewMailHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        if (child.getId() != toId && child.getId() != ccId) {
            setExpanded(false);
        }
    }

    public void setDividerId(int id) {
        dividerId = id;
    }
    public void setBodyId(int id) {
        bodyId = id;
    }
    public void setCcId(int id) {
        ccId = id;
    }
    public void setToId(int id) {
        toId = id;
    }
    public void setAnchorId(int id) {
        anchorId = id;
    }

    /**
     * Must be called after the ids are set and the children exist. findViewById returns null for
     * an unset id, and the listener calls below would then fail.
     */
    public void initViews() {
        toView = (CompoundLetterView) findViewById(toId);
        ccView = (CompoundLetterView) findViewById(ccId);
        bodyView = (CompoundLetterView) findViewById(bodyId);

        toView.setDismissListener(new CollapseListener());
        ccView.setDismissListener(new CollapseListener());
        bodyView.setExternalFocusListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Focusing the compact field never leaves the cursor there: the header expands and
                // focus moves to To.
                if (hasFocus) {
                    setExpanded(true);
                    toView.requestFocus();
                }
            }
        });
    }

    private void setExpanded(boolean value) {
        // Expanding is always allowed. Collapsing happens only when To and CC both have no
        // bubbles, so entered recipients are never hidden. On expand the compact field's bubbles
        // are cleared. The anchor's next-focus-down target is switched to whichever field is
        // visible.
        if (expanded != value && (value || (toView.getBubbleCount() <= 0 && ccView.getBubbleCount() <= 0))) {
            final int visibility = value ? VISIBLE : GONE;
            expanded = value;

            toView.setVisibility(visibility);

            if (value) {
                bodyView.removeAllBubbles();
                toView.requestFocus();
            }

            ccView.setVisibility(visibility);

            findViewById(dividerId).setVisibility(visibility);

            bodyView.setVisibility(!value ? VISIBLE : GONE);
            findViewById(anchorId).setNextFocusDownId(value ? toId : bodyId);
        }
    }

    /**
     * Collapses when a To or CC popup closes and focus has left both fields.
     */
    private class CollapseListener implements CompoundLetterView.OnPopupDismissListener {
        @Override
        public void onPopupDismissed() {
            if (!toView.hasFocus() && !ccView.hasFocus()) {
                setExpanded(false);
            }
        }
    }
}
