/*
 * Select-style field that holds a gender code and shows its label.
 */
package ru.pelraro.ctrl;

import android.content.Context;
import android.util.AttributeSet;

import com.my.mail.R;

import ru.pelraro.ctrl.dialogs.ActionListDialog;

/**
 * Поле для выбора пола.
 * 
 * 
 */
public class GenderEditor extends MailAppSelectEditor {

	public final static int GENDER_ONE = 1, GENDER_TWO = 2;

	/**
	 * Stays -1 until setGender is called.
	 */
	int gender = -1;

	ActionListDialog dialog;

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;

		// GENDER_ONE shows the gender_1 label; every other value shows gender_0.
		setText(gender == GENDER_ONE ? (R.string.gender_1) : R.string.gender_0);
	}

	public GenderEditor(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

}
