// Stand-in for the HoloEverywhere library: a preference whose children open in a dialog of their own.
package org.holoeverywhere.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.widget.ListView;

public class PreferenceScreen extends Preference implements AdapterView.OnItemClickListener,
        DialogInterface.OnDismissListener {
    private ListAdapter rootAdapter;
    private Dialog dialog;

    public PreferenceScreen(Context context) {
        this(context, null);
    }

    public PreferenceScreen(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.preferenceScreenStyle);
    }

    public PreferenceScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ListAdapter getRootAdapter() {
        if (rootAdapter == null) {
            rootAdapter = onCreateRootAdapter();
        }
        return rootAdapter;
    }

    /**
     * The library builds a PreferenceGroupAdapter here, which also lists the children of nested
     * groups and reuses convertView; this stub lists direct children only and builds every row
     * view anew.
     */
    protected ListAdapter onCreateRootAdapter() {
        return new BaseAdapter() {
            @Override
            public int getCount() {
                return getPreferenceCount();
            }

            @Override
            public android.preference.Preference getItem(int position) {
                return getPreference(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getItem(position).getView(null, parent);
            }
        };
    }

    public void bind(ListView listView) {
        listView.setOnItemClickListener(this);
        listView.setAdapter(getRootAdapter());
        onAttachedToActivity();
    }

    public Dialog getDialog() {
        return dialog;
    }

    @Override
    protected boolean isOnSameScreenAsChildren() {
        return false;
    }

    @Override
    protected void onClick() {
        if (getIntent() != null || getPreferenceCount() == 0 || dialog != null) {
            return;
        }
        ListView listView = new ListView(getContext(), null);
        listView.setId(android.R.id.list);
        bind(listView);
        dialog = new Dialog(getContext(), PreferenceInit.theme);
        dialog.setTitle(getTitle());
        dialog.setContentView(onCreateDialogContent(listView));
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    View onCreateDialogContent(ListView listView) {
        return listView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // The library passes this screen, not null, to performClick, so the preference manager's
        // tree-click listener also gets the click.
        if (item instanceof android.preference.Preference) {
            ((android.preference.Preference) item).performClick((android.preference.PreferenceScreen) null);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.dialog = null;
    }
}
