/*
 * Edit-text preference whose dialog layout supplies the container the text field goes into.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.my.mail.R;

public class MailEditDialogPreference extends EditTextPreference {

    public MailEditDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAddEditTextToDialogView(final View dialogView,
            final EditText editText) {
        final ViewGroup editTextContainer = (ViewGroup) dialogView
                .findViewById(R.id.edittext_container);
        // Without an edittext_container in the layout the field is added nowhere and the dialog
        // shows no input; otherwise it fills the container's width and wraps its height.
        if (editTextContainer != null) {
            editTextContainer.addView(editText, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
