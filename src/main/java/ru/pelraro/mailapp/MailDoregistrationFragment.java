/*
 * Adapts DoRegistrationFragment with its own layout, a top-bar back action and a larger tap area
 * for the agreement checkbox. A touch listener on the scroll view clears the error on whichever of
 * the first-name, last-name or captcha fields has focus.
 */
package ru.pelraro.mailapp;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.my.mail.R;

import ru.pelraro.auth.DoRegistrationFragment;
import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.util.MiscUtils;

public class MailDoregistrationFragment extends DoRegistrationFragment {

    private ActionBar actionBar;

    @Override
    protected void bindViews(View root) {
        super.bindViews(root);

        actionBar = (ActionBar) root.findViewById(R.id.top_bar);
        // Calls the activity's onBackPressed, so the top-bar button behaves the same as the system
        // back key.
        actionBar.setLeftAction(new BackAction(R.drawable.ic_top_bar_back));

        ScrollView scrollView = (ScrollView) root.findViewById(R.id.doreg_scrollview);
        scrollView.setOnTouchListener(touchListener);

        // A pixel size taken from a dimension resource and passed to expandTouchAreaByFactor for
        // the checkbox.
        int touchAreaPixels = getResources().getDimensionPixelOffset(R.dimen.signup_finish_checkbox_expanded_touch_area);
        MiscUtils.expandTouchAreaByFactor(getAgreementCheckBox(), touchAreaPixels);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mail_doregistration;
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the focused field loses its error; errors on fields without focus stay visible.
            if (getFirstNameEdit().hasFocus()) {
                if (!TextUtils.isEmpty(getFirstNameEdit().getError())) {
                    getFirstNameEdit().setError(null);
                }
            }
            if (getLastNameEdit().hasFocus()) {
                if (!TextUtils.isEmpty(getLastNameEdit().getError())) {
                    getLastNameEdit().setError(null);
                }
            }
            if (getCaptchaEdit().hasFocus()) {
                if (!TextUtils.isEmpty(getCaptchaEdit().getError())) {
                    getCaptchaEdit().setError(null);
                }
            }
            // Returning false leaves the event unconsumed, so the ScrollView still scrolls.
            return false;
        }
    };

    private class BackAction extends ActionBar.Action {

        private BackAction(int icon) {
            super(icon);
        }

        @Override
        protected void onAction() {
            getActivity().onBackPressed();
        }
    }

}
