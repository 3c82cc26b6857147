/*
 * Adapts a UserDataValidator to the ICheckable callback: onCheck validates the EditText's current
 * text and, on error, gives the resolved message to the subclass through addError, using the
 * subclass's getContext for resource lookup.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.widget.EditText;

import ru.pelraro.registration.ui.ICheckable;

public abstract class AbstractUserDataCheck implements ICheckable {
	private UserDataValidator validator;

	public AbstractUserDataCheck(UserDataValidator validator) {
		this.validator = validator;
	}

	@Override
	public boolean onCheck(EditText control) {
		UserDataValidator.Result validationResult = validator.getValidationResult(control.getText().toString());
		// если значение ошибочное, то передадим текст ошибки в addError
		if(validationResult.isError()) {
			addError(validationResult.getErrorStr(getContext()));
			// addError has already received the message before false is returned.
			return false;
		}
		return true;
	}
	
	protected abstract void addError(String string);
	
	protected abstract Context getContext();
}
