/*
 * Dialog preference that stores a time of day as one long, with the hour in the second byte and
 * the minute in the low byte, and shows it as an HH:mm summary. Picking a time updates hour and
 * minute, asks an optional OnTimeChangeListener whether to persist, then refreshes the summary and
 * any open picker. The picker is a support fragment added under a tag made from the class name and
 * key, and is dropped on dismiss so the next open builds a new one. Initial values come from the
 * persisted long or the XML default, falling back to getMillis when parsing fails.
 */
package ru.pelraro.fragments.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;

import com.my.mail.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.preference.DialogPreference;
import org.holoeverywhere.widget.datetimepicker.time.RadialPickerLayout;
import org.holoeverywhere.widget.datetimepicker.time.TimePickerDialog;

public class TimePreference extends DialogPreference {
    public interface OnTimeChangeListener {
        boolean shouldPersistTime(TimePreference preference, long millis, int hour, int minute);
    }

    /**
     * HOUR_MASK selects bits 8 to 15 (0xFF00) and MINUTE_MASK selects bits 0 to 7 (0xFF).
     */
    private static final int HOUR_MASK = ((1 << 8) - 1) << 8;
    private static final int MINUTE_MASK = (1 << 8) - 1;

    private OnTimeChangeListener listener;
    private int hour;
    private int minute;
    private long millis;

    private TimePickerDialog dialog;
    private final TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(RadialPickerLayout view, int nhour, int nminute) {

            // These millis run from the epoch date in the default time zone with only hour and
            // minute set. They go to the listener only; the packed value is what gets persisted.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(0);
            calendar.set(Calendar.HOUR_OF_DAY, hour = nhour);
            calendar.set(Calendar.MINUTE, minute = nminute);

            onTimeChanged(view, calendar.getTimeInMillis(), nhour, nminute);
            TimePreference.this.updateSummary();
            TimePreference.this.updateDialogTime();
        }
    };
    /**
     * While false, getMillis reports 0 whatever millis holds.
     */
    private boolean hasOverride = false;

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return getDefaultString(a, index);
    }

    public TimePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setForceNotSaveState(true);
    }

    public TimePreference(Context context) {
        this(context, null);
    }

    public TimePreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.timePreferenceStyle);
    }

    public long getMillis() {
        return hasOverride ? millis : 0;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public OnTimeChangeListener getListener() {
        return listener;
    }

    @Override
    protected Dialog onCreateDialog(Context context) {
        // Creates and attaches the picker fragment if needed, and hands its Dialog to
        // DialogPreference.
        return getDialog(true).getDialog();
    }

    private TimePickerDialog getDialog(boolean create) {
        // With create false, this only returns the current picker or null. Creating commits the
        // add allowing state loss and executes pending transactions so the fragment is attached
        // before it is returned.
        if (dialog == null && create) {
            dialog = TimePickerDialog.newInstance(timeSetListener, hour, minute, true);
            dialog.setForceNotShow(true);
            Activity activity = Activity.extract(getContext(), true);
            FragmentManager manager = activity.getSupportFragmentManager();

            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(dialog, getClass().getName() + "@" + getKey());
            transaction.commitAllowingStateLoss();

            manager.executePendingTransactions();
        }
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clearing the reference makes the next onCreateDialog build a new fragment, and makes
        // updateDialogTime do nothing until then.
        this.dialog = null;
        super.onDismiss(dialog);
    }

    protected String getDefaultString(TypedArray a, int index) {
        String value = a.getString(index);
        // An empty or missing XML default becomes the string form of getMillis, which is 0 unless
        // an override is set.
        return value == null || value.length() == 0 ? String.valueOf(getMillis()) : value;
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        Object value;
        if (restorePersistedValue) {
            value = getPersistedLong(getMillis());
        } else {
            value = defaultValue;
        }

        long millis;
        try {
            // A String default such as 1550 parses to 1550, which unpacks to hour 6 and minute 14.
            // Anything unparsable falls back to getMillis.
            millis = value instanceof Long ? (Long) value : Long.parseLong(String.valueOf(value));
        } catch (Exception e) {
            millis = getMillis();
        }
        setFromMillis(millis);
    }

    public void onTimeChanged(RadialPickerLayout view, long millis, int hour, int minute) {
        // Persists only when no listener is set or the listener returns true. The packed form is
        // stored: 14:30 becomes (14 << 8) | 30 = 3614.
        if (listener == null || listener.shouldPersistTime(this, millis, hour, minute)) {
            persistLong(packTime(hour, minute));
        }
    }

    public void clearOverride() {
        hasOverride = false;
    }

    /**
     * The override only changes what getMillis returns, which feeds the defaults. It leaves hour,
     * minute and the stored value alone.
     */
    public void setOverride(int millis) {
        this.millis = millis;
        hasOverride = true;
    }

    public void setHour(int hour) {
        this.hour = hour;
        updateDialogTime();
    }

    public void setMinute(int minute) {
        this.minute = minute;
        updateDialogTime();
    }

    public void setListener(OnTimeChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Unpacks the value, for example 3614 into hour 14 and minute 30. It pushes both to any open
     * picker, then refreshes the summary.
     */
    private void setFromMillis(long millis) {
        setHour(unpackHour(millis));
        setMinute(unpackMinute(millis));
        updateSummary();
    }

    protected void updateSummary() {
        // Only hour and minute of the current date are changed, and the HH:mm pattern shows them
        // as 24-hour time.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        setSummary(new SimpleDateFormat("HH:mm").format(calendar.getTime()));
    }

    protected void updateDialogTime() {
        TimePickerDialog dialog = getDialog(false);
        if (dialog != null) {
            dialog.setTime(hour, minute);
        }
    }

    public static long packTime(int hour, int minute) {
        // Expects minute from 0 to 255 so it fits the low byte; hour is shifted into the second
        // byte.
        return (hour << 8) | minute;
    }

    public static int unpackHour(long packed) {
        // Keeps bits 8 to 15 and shifts them down; any bits above 15 are dropped.
        return (int) ((packed & HOUR_MASK) >> 8);
    }

    public static int unpackMinute(long packed) {
        return (int) (packed & MINUTE_MASK);
    }


}
