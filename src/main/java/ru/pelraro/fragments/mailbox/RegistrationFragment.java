/*
 * Builds the account registration form on top of the email-suggestion registration base class. It
 * wires a domain spinner, a birth date editor that opens a date picker, a password field with a
 * visibility checkbox and a local validator, and a sex toggle guessed from the typed first name.
 * The overridden getters hand the collected domain, birthday, password and sex to the inherited
 * flow, which also calls hideErrors, isAccountDataValid and processPasswordError. onCreateView
 * must run first, since it creates the adapter and looks up every view these methods read.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.my.mail.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.datetimepicker.date.DatePickerDialog;

import ru.pelraro.ctrl.DateEditor;
import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.mailapp.ConfirmationMailRuActivity;
import ru.pelraro.registration.ui.AbstractRegistrationFragment;
import ru.pelraro.registration.ui.CheckEditTextInterface;
import ru.pelraro.registration.ui.ErrorValues;
import ru.pelraro.registration.ui.RegViewInterface;
import ru.pelraro.registration.validator.PasswordValidator;
import ru.pelraro.util.Flurry;

public class RegistrationFragment extends EmailSuggestRegistrationFragment {
    private ToggleButton sexToggle;
    private ArrayAdapter<String> domainAdapter;
    private Spinner domainSpinner;
    private EditText passwordField;
    private RegViewInterface passwordRegView;
    private DateEditor birthEditor;

    /**
     * Starts at the current date. onCreateView rolls its year back by one, and that year then
     * serves as both the editor's initial date and the picker's highest selectable year.
     */
    private GregorianCalendar birthCalendar = new GregorianCalendar();

    /**
     * Opens the picker preset to the date the editor currently holds, so reopening it starts from
     * the last chosen date rather than a fixed default.
     */
    private View.OnClickListener birthClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar date = birthEditor.getDate();
            showDatePicker(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        }
    };
    /**
     * Writes the picked date back into the editor. The month goes straight into GregorianCalendar,
     * which matches the zero-based Calendar.MONTH value the picker was opened with.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
            birthEditor.setDate(new GregorianCalendar(year, month, day));
        }
    };


    /**
     * Switches between plain and masked password text. Replacing the transformation method moves
     * the cursor, so the selection start is read first and restored afterwards to keep the caret
     * where the user left it.
     */
    private CompoundButton.OnCheckedChangeListener passwordVisibilityListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            EditText passwordView = (EditText) getView().findViewById(R.id.password);
            int currentStart = passwordView.getSelectionStart();
            passwordView.setTransformationMethod(isChecked ? null : new PasswordTransformationMethod());
            passwordView.setSelection(currentStart);
        }
    };

	/**
	 * The back arrow finishes the hosting activity, closing the whole registration screen.
	 */
	private final ActionBar.Action backButtonAction = new ActionBar.Action(R.drawable.ic_top_bar_back) {
		@Override
		protected void onAction() {
			getActivity().finish();
		}
	};

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout. The spinner, birth editor and visibility checkbox
        // are wired only when found, whereas the password, name, sex and top bar views are used
        // without a null check.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        domainSpinner = (Spinner) v.findViewById(R.id.domains);

        // The adapter is created whether or not the spinner is found.
        String[] domainValues = getResources().getStringArray(R.array.domain_values);
        domainAdapter = new ArrayAdapter<String>(getActivity(), R.layout.reg_spinner_item, domainValues);
        domainAdapter.setDropDownViewResource(R.layout.reg_spinner_dropdown);

        if (domainSpinner != null) {
            domainSpinner.setAdapter(domainAdapter);
        }
        birthEditor = (DateEditor) v.findViewById(R.id.birth);
        // roll changes only the year field and carries nothing into other fields: a current date
        // in year Y becomes the same day and month in Y-1.
        birthCalendar.roll(Calendar.YEAR, -1);
        if (birthEditor != null) {
            birthEditor.setDate(birthCalendar);
            birthEditor.setOnClickListener(birthClickListener);
        }
        CheckBox passwordVisibilityCheckBox = (CheckBox) v.findViewById(R.id.password_check);
        if (passwordVisibilityCheckBox != null) {
            passwordVisibilityCheckBox.setOnCheckedChangeListener(passwordVisibilityListener);
        }
        passwordRegView = (RegViewInterface) v.findViewById(R.id.reg_password);
        passwordField = (EditText) v.findViewById(R.id.password);
        passwordField.setOnFocusChangeListener(passwordFocusListener);
        passwordField.addTextChangedListener(passwordErrorWatcher);
        passwordField.setOnEditorActionListener(editorActionListener);
        // The validator receives the login read once here, and this code passes it no later edits
        // of the login.
        PasswordValidator passwordValidator = new PasswordValidator(getActivity());
        passwordValidator.setLogin(getLogin());
        // Wrapping the validator lets the password field run the check itself. isAccountDataValid
        // later reads only the outcome through isCheck.
        AbstractRegistrationFragment.UserDataCheck userDataCheck = new AbstractRegistrationFragment.UserDataCheck(passwordValidator);
        ((CheckEditTextInterface) passwordField).setOnCheck(userDataCheck);
        // Enter in the email field moves focus on through enterKeyListener instead of reaching the
        // field.
        v.findViewById(R.id.email).setOnKeyListener(enterKeyListener);

        EditText nameView = (EditText) v.findViewById(R.id.username);
        nameView.addTextChangedListener(usernameWatcher);
        sexToggle = (ToggleButton) v.findViewById(R.id.sex);

		ActionBar actionBar = (ActionBar) v.findViewById(R.id.top_bar);
		actionBar.setTitle(R.string.create_account);
		actionBar.setLeftAction(backButtonAction);

		return v;
    }

    @Override
    protected void hideErrors() {
        super.hideErrors();
        passwordRegView.setError(false);
    }

    /**
     * Years run from 1900 up to the year in birthCalendar. With that calendar rolled back to Y-1,
     * the current year Y cannot be chosen.
     */
    protected void showDatePicker(final int year, final int monthOfYear,
                                  final int dayOfMonth) {
        final DatePickerDialog dialog = DatePickerDialog.newInstance(
                dateSetListener, year, monthOfYear, dayOfMonth);
        dialog.setYearRange(1900, birthCalendar.get(Calendar.YEAR));
        dialog.show(getActivity().getSupportFragmentManager());
    }

    @Override
    protected String getDomain() {
        String selectedDomain = domainAdapter.getItem(domainSpinner
                .getSelectedItemPosition());
        // domain values start with '@'
        return selectedDomain.substring(1, selectedDomain.length());
    }

    @Override
    protected void setEmailLocalPart(String emailListItem) {
        super.setEmailLocalPart(emailListItem);
        String[] splitted = emailListItem.split("@");
        selectDomain("@" + splitted[1]);
        if (passwordField != null) {
            passwordField.requestFocus();
        }
    }

    /**
     * Uses an exact, case-sensitive comparison with the adapter entries. With no match, the
     * spinner keeps its current selection. With duplicates, the last matching index wins, because
     * the loop does not stop early.
     */
    protected void selectDomain(String domain) {
        for (int i = 0; i < domainAdapter.getCount(); i++) {
            if (domain.equals(domainAdapter.getItem(i))) {
                domainSpinner.setSelection(i);
            }
        }
    }

    @Override
    protected boolean isAccountDataValid() {
        boolean valid = super.isAccountDataValid();
        if (((CheckEditTextInterface) passwordField).isCheck()) {
            passwordRegView.setError(false);
        } else {
            if (passwordField != null) {
                logPasswordValidatorFailed();
                passwordRegView.setError(true);
                valid = false;
            }
        }
        return valid;
    }

    private void logPasswordValidatorFailed() {
        Flurry.logRegistrationError("password_local_validator_failed");
    }

    @Override
    protected Calendar getBirthday() {
        return birthEditor.getDate();
    }

    @Override
    protected String getPassword() {
        return passwordField.getText().toString();
    }

    @Override
    protected int getSex() {
        return sexToggle.isChecked() ? 1 : 0;
    }

    @Override
    protected RegViewInterface getSurNameRegView(View v) {
        return (RegViewInterface) v.findViewById(R.id.reg_last_name);
    }

    @Override
    protected RegViewInterface getFirstNameRegView(View v) {
        return (RegViewInterface) v.findViewById(R.id.reg_username);
    }

    @Override
    protected Intent getConfirmationIntent() {
        return new Intent(getActivity(), ConfirmationMailRuActivity.class);
    }

    /**
     * Runs on every name change, but only for names of two or more characters. A match in the male
     * list checks the toggle; otherwise a match in the female list unchecks it. A name in neither
     * list leaves the toggle as it was. Both arrays are reloaded from resources on each call.
     */
    private void updateSexFromName(String name) {
        if (name.length() >= 2) {

            String[] male = getResources().getStringArray(R.array.male);
            String[] female = getResources().getStringArray(R.array.female);
            boolean isMale = containsIgnoreCase(male, name);
            if (isMale) {
                sexToggle.setChecked(true);
            } else {
                boolean isFemale = containsIgnoreCase(female, name);
                if (isFemale) {
                    sexToggle.setChecked(false);
                }
            }
        }
    }

    /**
     * Performs a linear, exact, case-insensitive match, lowercasing both sides with the default
     * locale.
     */
    private boolean containsIgnoreCase(String[] data, String value) {
        value = value.toLowerCase();
        for (String item : data) {
            if (item.toLowerCase().equals(value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void processPasswordError(ErrorValues errorValues) {
        addError(getErrorMessage(passwordRegView.getTitleText(), errorValues));
        onPasswordServerError();
        passwordRegView.setError(true);
    }

    /**
     * Requests email suggestions every time the password field gains focus.
     */
    private View.OnFocusChangeListener passwordFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
              getEmailSuggests();
            }
        }
    };

    /**
     * Consumes Enter on key-down and moves focus to the view named by the source's next-focus-down
     * id. The focus request is posted, so it runs after the current key event completes. Enter
     * counts as handled even when no next view exists. Key-up and all other keys pass through.
     */
    View.OnKeyListener enterKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean handled = false;
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                int id = v.getNextFocusDownId();
                if (id != View.NO_ID) {
                    final View nextView = getView().findViewById(id);
                    if (nextView != null) {
                        nextView.post(new Runnable() {
                            @Override
                            public void run() {
                                nextView.requestFocus();
                            }
                        });
                    }
                }
                handled = true;
            }
            return handled;
        }
    };

    /**
     * Done, Next and IME_NULL (the action a hardware Enter produces) all submit the form through
     * onNextButtonClicked. Any other action is left to the default handling.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_NULL
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_NEXT) {
                onNextButtonClicked();
                handled = true;
            }
            return handled;
        }
    };

    /**
     * Clears all errors on each password change. beforeTextChanged and afterTextChanged are
     * unused.
     */
    private TextWatcher passwordErrorWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            hideErrors();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Re-evaluates the guessed sex on every change to the first-name field.
     */
    private TextWatcher usernameWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateSexFromName(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
}
