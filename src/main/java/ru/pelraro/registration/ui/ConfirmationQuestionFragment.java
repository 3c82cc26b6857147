/*
 * Confirms a new mailbox with a secret question, an answer and a captcha instead of a phone. A
 * captcha is fetched as soon as the view is built. The done button stays disabled until all three
 * fields hold text, then each is validated before SecretRegistrationCmd is sent. Request and
 * display helpers are the static ones on ConfirmationCodeFragment, and accountData from the intent
 * carries the answers, the captcha text and the cookie.
 */
package ru.pelraro.registration.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.my.mail.R;

import java.util.ArrayList;

import ru.pelraro.auth.request.Request;
import ru.pelraro.registration.request.GetCaptchaRequest;
import ru.pelraro.registration.request.SecretRegistrationCmd;
import ru.pelraro.registration.validator.AnswerValidator;
import ru.pelraro.registration.validator.CaptchaValidator;
import ru.pelraro.registration.validator.QuestionValidator;

/**
 * Confirms a new mailbox with a secret question and answer and a captcha instead of a phone.
 * Sign-up errors go back to the form.
 */
public abstract class ConfirmationQuestionFragment extends Fragment {

    /**
     * Sent back with the errors so the form knows which confirmation screen returned them.
     */
    private static final String ACTION = "confirmation_question_action";

    private AccountData accountData;
    private EditText questionEdit;
    private EditText answerEdit;
    private EditText captchaEdit;
    private ImageView captchaImage;
    private View doneButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.reg_confirmation_question, container, false);
        accountData = (AccountData) getActivity().getIntent().getSerializableExtra(AbstractRegistrationFragment.DATA);
        questionEdit = (EditText) root.findViewById(R.id.question);
        answerEdit = (EditText) root.findViewById(R.id.answer);
        captchaEdit = (EditText) root.findViewById(R.id.reg_question_captcha);
        captchaImage = (ImageView) root.findViewById(R.id.reg_question_captcha_image);
        doneButton = root.findViewById(R.id.reg_question_done);
        // One watcher serves the answer and captcha fields and rechecks the button on every edit.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkFilledField();
            }
        };
        answerEdit.addTextChangedListener(watcher);
        captchaEdit.addTextChangedListener(watcher);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTask();
            }
        });
        // The initial check disables the button on empty fields; the captcha starts loading before
        // the view is shown.
        checkFilledField();
        loadCaptcha();
        return root;
    }

    /**
     * The form can be sent once the question, the answer and the captcha are typed.
     */
    protected void checkFilledField() {
        doneButton.setEnabled(!TextUtils.isEmpty(questionEdit.getText()) && !TextUtils.isEmpty(answerEdit.getText())
                && !TextUtils.isEmpty(captchaEdit.getText()));
    }

    protected void startTask() {
        // Checks run in order and stop at the first failure, so only the first bad field gets an
        // error shown.
        if (!ConfirmationCodeFragment.isValid(getActivity(), new QuestionValidator(getActivity()), questionEdit)
                || !ConfirmationCodeFragment.isValid(getActivity(), new AnswerValidator(getActivity()), answerEdit)
                || !ConfirmationCodeFragment.isValid(getActivity(), new CaptchaValidator(getActivity()), captchaEdit)) {
            return;
        }
        // The additional email already in accountData is kept alongside the new question and
        // answer.
        accountData.setSecretAttrs(questionEdit.getText().toString(), answerEdit.getText().toString(), accountData.getAdditEmail());
        // The typed captcha text travels as the account data's code.
        accountData.setCode(captchaEdit.getText().toString());
        final SecretRegistrationCmd cmd = new SecretRegistrationCmd(accountData, getActivity());
        ConfirmationCodeFragment.run(this, cmd, new Runnable() {
            @Override
            public void run() {
                if (cmd.getStatus() == Request.ResponseStatus.OK && cmd.getCookie() != null) {
                    accountData.setCookie(cmd.getCookie());
                    onAccountRegistered(accountData.getCookie(), accountData);
                } else if (cmd.getCurReqCode() == 0) {
                    ConfirmationCodeFragment.returnErrors(getActivity(), accountData, ACTION, cmd.getErrList() == null ? null
                            : new ArrayList<ErrorValues>(cmd.getErrList()));
                } else {
                    // Other failures are shown with the captcha hint as the field name, and a
                    // fresh captcha replaces the one just sent.
                    ConfirmationCodeFragment.showErrors(getActivity(), cmd.getErrList(), captchaEdit.getHint().toString());
                    loadCaptcha();
                }
            }
        });
    }

    /**
     * The new mailbox is made: its session cookie signs the account in.
     */
    protected abstract void onAccountRegistered(String cookie, AccountData accountData);

    /**
     * A new captcha also opens a new captcha session, whose cookie the captcha check sends.
     */
    private void loadCaptcha() {
        final GetCaptchaRequest request = new GetCaptchaRequest(getActivity(), ConfirmationCodeFragment.CAPTCHA_SIZE);
        ConfirmationCodeFragment.run(this, request, new Runnable() {
            @Override
            public void run() {
                // The captcha session's cookie replaces the stored one, so the next
                // SecretRegistrationCmd sends it with the typed text.
                accountData.setCookie(request.getCookie());
                captchaImage.setImageBitmap(request.getBitmap());
                captchaEdit.setText("");
            }
        });
    }
}
