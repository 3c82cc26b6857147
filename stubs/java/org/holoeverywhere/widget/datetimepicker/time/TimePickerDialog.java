// Stand-in for the HoloEverywhere library: a dialog fragment that picks a time on its RadialPickerLayout.
package org.holoeverywhere.widget.datetimepicker.time;

import android.app.Dialog;
import android.os.Bundle;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.DialogFragment;

public class TimePickerDialog extends DialogFragment {
    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    private OnTimeSetListener listener;
    private int hour;
    private int minute;
    private boolean is24HourMode;
    private RadialPickerLayout picker;
    private Dialog dialog;

    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode) {
        TimePickerDialog fragment = new TimePickerDialog();
        fragment.listener = listener;
        fragment.hour = hourOfDay;
        fragment.minute = minute;
        fragment.is24HourMode = is24HourMode;
        return fragment;
    }

    // When forced, the fragment does not show its dialog: the caller shows getDialog() itself.
    public void setForceNotShow(boolean forceNotShow) {
        setShowsDialog(!forceNotShow);
    }

    public void setTime(int hourOfDay, int minute) {
        hour = hourOfDay;
        this.minute = minute;
        if (picker != null) {
            picker.setHour(hourOfDay);
            picker.setMinute(minute);
        }
    }

    @Override
    public Dialog getDialog() {
        return getShowsDialog() ? super.getDialog() : onCreateDialog(null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (dialog == null) {
            picker = new RadialPickerLayout(getActivity(), null);
            picker.setIs24HourView(is24HourMode);
            setTime(hour, minute);
            dialog = new AlertDialog.Builder(getActivity())
                    .setView(picker)
                    .setPositiveButton(android.R.string.ok, (d, which) -> {
                        if (listener != null) {
                            listener.onTimeSet(picker, picker.getHour(), picker.getMinute());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
        return dialog;
    }
}
