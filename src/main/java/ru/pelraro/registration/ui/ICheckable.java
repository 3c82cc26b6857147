package ru.pelraro.registration.ui;

import android.widget.EditText;

/**
 * Checks the value of an input field.
 */
public interface ICheckable {

    /**
     * True when the control's value passes this check.
     */
    boolean onCheck(EditText control);
}
