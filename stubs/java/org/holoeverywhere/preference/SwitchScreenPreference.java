// Stand-in for the HoloEverywhere library: a preference screen with an on/off switch above its list.
package org.holoeverywhere.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.Switch;
import org.holoeverywhere.widget.TextView;

public class SwitchScreenPreference extends PreferenceScreen {
    private boolean checked;

    public SwitchScreenPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        persistBoolean(checked);
        notifyDependencyChange(shouldDisableDependents());
        notifyChanged();
    }

    @Override
    public boolean shouldDisableDependents() {
        return !checked || super.shouldDisableDependents();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getBoolean(index, false);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setChecked(restorePersistedValue ? getPersistedBoolean(checked) : (Boolean) defaultValue);
    }

    @Override
    View onCreateDialogContent(ListView listView) {
        Context context = getContext();
        final Switch switchWidget = new Switch(context, null);
        switchWidget.setId(com.my.mail.R.id.switchWidget);
        switchWidget.setText(getTitle());
        switchWidget.setChecked(checked);
        switchWidget.setEnabled(isEnabled());
        switchWidget.setOnCheckedChangeListener((button, isChecked) -> {
            if (isChecked != checked) {
                if (callChangeListener(isChecked)) {
                    setChecked(isChecked);
                } else {
                    button.setChecked(checked);
                }
            }
        });
        TextView emptyView = new TextView(context, null);
        emptyView.setId(com.my.mail.R.id.empty);
        emptyView.setVisibility(View.GONE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(switchWidget);
        layout.addView(emptyView);
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return layout;
    }
}
