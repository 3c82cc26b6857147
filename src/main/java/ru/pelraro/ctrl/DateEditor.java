/*
 * Select-style field that holds a calendar date and shows it formatted with the year.
 */
package ru.pelraro.ctrl;

import android.content.Context;
import android.util.AttributeSet;

import java.util.GregorianCalendar;

import ru.pelraro.util.DateFormatHelper;

/**
 * Поле даты
 * 
 * 
 */
public class DateEditor extends MailAppSelectEditor {

	/**
	 * Starts at the current time; the shown text is only set once setDate is called.
	 */
	private GregorianCalendar date = new GregorianCalendar();

	public GregorianCalendar getDate() {
		return date;
	}

	/**
	 * Stores the given reference as is and refreshes the displayed text from it.
	 */
	public void setDate(GregorianCalendar date) {
		this.date = date;
		setSelectedText(formatDate());
	}

	private final String formatDate() {
		return DateFormatHelper.formatDateWithYear(date, true, getContext());
	}

	public DateEditor(Context context, AttributeSet attrs) {
		super(context, attrs);

	}
}
