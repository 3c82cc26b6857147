/*
 * Secret-question confirmation step that offers five randomly chosen questions in an autocomplete
 * field. Once the account is registered it sets the registration flag, raises the shared
 * registration count and hands the credentials to the host activity for sign-in. The drop-down
 * reopens on any focus change, when the field is cleared and when the task starts, and choosing a
 * question moves focus to the answer field. A link lets the user switch to the phone route through
 * the activity's ProcessCallback.onStarted.
 */
package ru.pelraro.fragments.mailbox;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.holoeverywhere.widget.AutoCompleteTextView;

import ru.pelraro.AppPreferences;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.BaseAuthActivity;
import ru.pelraro.mailapp.ProcessCallback;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.ConfirmationQuestionFragment;
import ru.pelraro.util.Flurry;

public class SecretQuestionFragment extends ConfirmationQuestionFragment {

    private ArrayAdapter<String> questionAdapter;
    private AutoCompleteTextView questionField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Questions are reshuffled each time the view is created, so a recreated view may offer a
        // different set.
        int secretQuestionsRandomCount = 5;
        questionAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), 
                R.layout.reg_spinner_dropdown, pickRandomQuestions(secretQuestionsRandomCount));
        questionAdapter.setDropDownViewResource(R.layout.reg_spinner_dropdown);

        questionField = (AutoCompleteTextView) view.findViewById(R.id.question);
        questionField.addTextChangedListener(questionTextWatcher);
        questionField.setAdapter(questionAdapter);
        questionField.setOnFocusChangeListener(questionFocusListener);
        questionField.setOnItemClickListener(questionItemClickListener);

        // focus the question field and open the keyboard once the view is posted, keeping the drop-down closed
        questionField.post(new Runnable() {
            @Override
            public void run() {
                questionField.requestFocus();
                // "input_method" is the value of Context.INPUT_METHOD_SERVICE.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService("input_method");
                imm.showSoftInput(questionField, InputMethodManager.SHOW_IMPLICIT);
                questionField.dismissDropDown();

            }
        });
        view.findViewById(R.id.tv_set_phone).setOnClickListener(setPhoneClickListener);
        return view;
    }

    View.OnClickListener setPhoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ProcessCallback processCallback = (ProcessCallback) getActivity();
            processCallback.onStarted();
        }
    };

    TextWatcher questionTextWatcher =new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            // An empty field reopens the suggestion list, and every edit then calls
            // checkFilledField.
            if (s.length() == 0) {
                questionField.showDropDown();
            }
            checkFilledField();
        }
    };


    AdapterView.OnItemClickListener questionItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Choosing a question moves focus straight to the answer field.
            getView().findViewById(R.id.answer).requestFocus();
        }
    };

    View.OnFocusChangeListener questionFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // hasFocus is not checked, so the drop-down opens both when focus is gained and when
            // it is lost.
            questionField.showDropDown();
        }
    };

    public String[] pickRandomQuestions(int count) {
        List<String> randoms = new ArrayList<String>();
        // Each question from the resource gets a '?' appended before shuffling.
        String[] input = getActivity().getResources().getStringArray(R.array.mail_app_reg_questions);
        for (String str : input) {
            randoms.add(str + "?");
        }
        Collections.shuffle(randoms);
        // Example: with 8 questions and count 5, five shuffled ones are kept; with 3 questions all
        // 3 are kept.
        randoms = randoms.subList(0, Math.min(count, randoms.size()));
        // The array always has length count and toArray fills it from the front, so with fewer
        // questions than count the trailing slots stay null.
        String[] half = new String[count];
        randoms.toArray(half);
        return half;
    }

    @Override
    protected void startTask() {
        // The drop-down is shown before the base class starts its task.
        questionField.showDropDown();
        super.startTask();
    }

    @Override
    protected void onAccountRegistered(String accountName, AccountData accountData) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The flag and the counter are written first, so both are set before authentication is
        // attempted.
        AppPreferences.setRegistrationFlag(prefs, true);

        Flurry.logRegistrationSuccess();
        EmailSuggestRegistrationFragment.incrementRegistrationCount(getActivity());

        Bundle userBundle = new Bundle();
        userBundle.putString("authAccount", accountData.getEmail());
        userBundle.putString("password", accountData.getPassword());
        userBundle.putString("account_key_first_name", accountData.getUserName());
        userBundle.putString("account_key_last_name", accountData.getSurName());
        // The account type is stored as the enum's string form, DEFAULT unless a subclass
        // overrides getAuthType.
        userBundle.putString("mailru_accountType", getAuthType().toString());

        ((BaseAuthActivity) getActivity()).authenticateWithBundle(accountName, null, userBundle);
    }

    /**
     * Protected, so a subclass can sign in with another account type.
     */
    protected Authenticator.Type getAuthType() {
        return Authenticator.Type.DEFAULT;
    }
}
