/*
 * Relative layout that animates children in and out along y. On every size change (Honeycomb and
 * later) it builds a new LayoutTransition. Appearing children slide up from the bottom edge by the
 * action bar height and disappearing ones slide back down. All animators use linear timing, zero
 * delay except a short delay on appearing, and a 150 ms duration.
 */
package ru.pelraro.fragments.view;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.my.mail.R;

public class MailsListRootView extends RelativeLayout {

    public MailsListRootView(Context context) {
        this(context, null);
    }

    public MailsListRootView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MailsListRootView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // LayoutTransition and ObjectAnimator exist only from Honeycomb on; on older platforms
        // children change with no animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The transition is rebuilt on each size change because its start and end y values are
            // computed from the current height h.
            setupLayoutTransition(h);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupLayoutTransition(int h) {
        LayoutTransition transition = new LayoutTransition();
        LinearInterpolator interpolator = new LinearInterpolator();

        // Example: with h = 1000 and an action_bar_height of 96 px, an appearing child animates y
        // from 1000 to 904. The animator has a null target, and LayoutTransition sets the target
        // to each child it animates.
        PropertyValuesHolder propertyValuesHolder0 = PropertyValuesHolder.ofFloat("y", h, h - getContext().getResources().getDimensionPixelSize(R.dimen.action_bar_height));
        ObjectAnimator objectAnimatorAppearing = ObjectAnimator.ofPropertyValuesHolder((Object) null, propertyValuesHolder0);
        objectAnimatorAppearing.setInterpolator(interpolator);
        transition.setAnimator(LayoutTransition.APPEARING, objectAnimatorAppearing);
        // Appearing children wait 50 ms before they start moving.
        transition.setStartDelay(LayoutTransition.APPEARING, 50);

        // This is the mirror of the appearing animator: y goes from h minus the action bar height
        // back to h, so the child slides off below the bottom edge.
        PropertyValuesHolder propertyValuesHolder1 = PropertyValuesHolder.ofFloat("y", h - getContext().getResources().getDimensionPixelSize(R.dimen.action_bar_height), h);
        ObjectAnimator objectAnimatorDisappearing = ObjectAnimator.ofPropertyValuesHolder((Object) null, propertyValuesHolder1);
        objectAnimatorDisappearing.setInterpolator(interpolator);
        transition.setAnimator(LayoutTransition.DISAPPEARING, objectAnimatorDisappearing);

        // The default change animators are kept but given linear timing and no start delay, so
        // siblings shift together with the appearing or disappearing child.
        transition.getAnimator(LayoutTransition.CHANGE_APPEARING).setInterpolator(interpolator);
        transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);

        transition.getAnimator(LayoutTransition.CHANGE_DISAPPEARING).setInterpolator(interpolator);
        transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        transition.setStartDelay(LayoutTransition.CHANGING, 0);
        // This one duration is applied to every animator in the transition, including the ones set
        // up above.
        transition.setDuration(TRANSITION_DURATION);

        setLayoutTransition(transition);
    }

    private static final int TRANSITION_DURATION = 150;
}
