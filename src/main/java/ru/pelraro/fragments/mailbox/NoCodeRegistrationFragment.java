/*
 * Confirmation screen variant that adds a link out of the code step: clicking it stops the
 * progress indicator and tells the host activity, which must implement ProcessCallback, that the
 * process is finished. It shows or hides the phone-code and captcha blocks together with their
 * dividers, sets the link text before the code UI is prepared, and reports the default
 * authenticator type.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.ProcessCallback;

public class NoCodeRegistrationFragment extends RegistrationConfirmationFragment {

    private TextView goToQstView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        goToQstView = (TextView) root.findViewById(R.id.tv_go_to_qst);
        goToQstView.setOnClickListener(goToQstListener);
        return root;
    }

    @Override
    protected void setPhoneCodeLayoutVisibility(int visibility) {
        // getView must be non-null here, so this works only after onCreateView has returned the
        // root.
        View view = getView();
        view.findViewById(R.id.reg_code_divider_up).setVisibility(visibility);
        view.findViewById(R.id.reg_code).setVisibility(visibility);
        view.findViewById(R.id.reg_code_divider_down).setVisibility(visibility);
    }

    @Override
    protected void setCaptchaLayoutVisibility(int visibility) {
        View view = getView();
        view.findViewById(R.id.block_capcha).setVisibility(visibility);
        view.findViewById(R.id.reg_captcha_code_divider_top).setVisibility(visibility);
        view.findViewById(R.id.reg_capcha_code).setVisibility(visibility);
        view.findViewById(R.id.reg_captcha_code_divider_down).setVisibility(visibility);
    }

    @Override
    protected void prepareUIToShowCode() {
        // The link text is set before the base class prepares the code UI.
        goToQstView.setText(getResources().getString(R.string.reg_confirm_no_code));
        super.prepareUIToShowCode();
    }

    @Override
    protected Authenticator.Type getAuthenticatorType() {
        return Authenticator.Type.DEFAULT;
    }

    View.OnClickListener goToQstListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopProgress();
            // The cast throws ClassCastException unless the host activity implements
            // ProcessCallback.
            ProcessCallback processCallback = (ProcessCallback) getActivity();
            processCallback.onFinished();
        }
    };

}
