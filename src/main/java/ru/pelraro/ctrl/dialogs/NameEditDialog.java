/*
 * Lets the user edit a name, prefilled with the previous one, and checks the entry with a
 * UserDataValidator passed in the arguments. On the positive button the trimmed text is validated.
 * An error is shown as a toast; otherwise the name is sent to the target fragment through
 * onActivityResult, together with all of the dialog's arguments.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Toast;

import com.my.mail.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.EditText;

import ru.pelraro.registration.validator.UserDataValidator;

/**
 * Dialog used for edit some value, but main feature it uses validator
 */
public class NameEditDialog extends FolderPasswordDialog implements View.OnFocusChangeListener {

    public static final String ARG_LOGIN = "arg_login",
            ARG_PREV_NAME = "arg_prev_name",
            ARG_VALIDATOR = "arg_validator",
            ARG_NAME = "arg_name";

    private final static int MAX_LENGTH = 30;

    private EditText nameField;

    public static NameEditDialog newInstance(int titleRes, String login, String prevName, UserDataValidator validator) {
        NameEditDialog dialog = new NameEditDialog();
        dialog.setArguments(createArguments(titleRes, login, prevName, validator));
        return dialog;
    }

    protected static Bundle createArguments(int titleRes, String login, String prevName, UserDataValidator validator) {
        // Uses the inherited two-argument builder with 0 as its second argument, then adds the
        // login, the previous name and the validator.
        Bundle arg = createArguments(titleRes, 0);
        arg.putSerializable(ARG_LOGIN, login);
        arg.putString(ARG_PREV_NAME, prevName);
        arg.putSerializable(ARG_VALIDATOR, validator);
        return arg;
    }

    @Override
    protected View createContentView(LayoutInflater inflater) {
        View contentView = super.createContentView(inflater);
        String prevName = getArguments().getString(ARG_PREV_NAME);
        nameField = (EditText) contentView.findViewById(R.id.text);
        nameField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        nameField.setText(prevName);
        // prevName must not be null; the cursor is placed after its last character.
        nameField.setSelection(prevName.length());
        nameField.setOnFocusChangeListener(this);
        // The filter is set after setText, so a longer previous name is kept whole, and only later
        // typing or pasting is cut to 30 characters.
        nameField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        nameField.setOnFocusChangeListener(null);
    }

    @Override
    protected void onPositive() {
        // With no target fragment, nothing is validated or sent.
        if (getTargetFragment() != null) {
            String name = nameField.getText().toString().trim();
            UserDataValidator validator = (UserDataValidator) getArguments().getSerializable(ARG_VALIDATOR);
            UserDataValidator.Result result = validator.getValidationResult(name);
            if (result.isError()) {
                Toast.makeText(getActivity(), result.getErrorStr(getActivity()), Toast.LENGTH_SHORT).show();
            } else {
                Intent data = new Intent();
                // The result carries the login, the previous name and the validator from the
                // arguments, plus the new name under ARG_NAME.
                data.putExtras(getArguments());
                data.putExtra(ARG_NAME, name);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
            }
        }
    }


}
