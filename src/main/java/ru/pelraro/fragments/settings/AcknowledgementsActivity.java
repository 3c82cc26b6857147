/*
 * Shows a list of acknowledgement titles under a non-selectable header, with a top bar whose back
 * action closes the activity. Tapping a title opens the URI at the same index in a parallel values
 * array through ACTION_VIEW. The orientation setting is applied again on every resume.
 */
package ru.pelraro.fragments.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.my.mail.R;

import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.ListView;

import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.ui.AnalyticActivity;

public class AcknowledgementsActivity extends AnalyticActivity
{

	/**
	 * The top bar's left action closes this activity.
	 */
	private final ActionBar.Action backAction = new ActionBar.Action(R.drawable.ic_top_bar_back)
    {
        @Override
        protected void onAction()
        {
            finish();
        }
    };

    @Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acknowlegements);
		// The values array must line up by index with acknowledgements_keys, which supplies the
		// visible titles.
		final String[]values = getResources().getStringArray(R.array.acknowledgements_values);
		ListView acknowledgements = (ListView) findViewById(R.id.acknowlegements_list);
		// Passing false makes the header not selectable.
		acknowledgements.addHeaderView(createHeaderView(), null, false);
		acknowledgements.setAdapter(new ArrayAdapter(this, R.layout.acknowlegement_item, R.id.item, getResources().getStringArray(R.array.acknowledgements_keys)));
		acknowledgements.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
			{
				// position 0 is the header view
				if (position == 0) return;
				// There is no footer here, so positions 1 to keys.length map to values[0] to
				// values[keys.length - 1].
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(values[position - 1]));
				AcknowledgementsActivity.this.startActivity(intent);
			}
		});
		ActionBar b = (ActionBar)findViewById(R.id.top_bar);
        b.setTitle(R.string.acknowlegements);
        // The top bar is configured after the list is set up.
        b.setLeftAction(backAction);
	}

	private View createHeaderView() {
		final LayoutInflater layoutInflater = LayoutInflater.from(this);
		// The header is inflated without a parent, so the ListView supplies its layout params.
		View header = layoutInflater.inflate(R.layout.acknowlegements_header, null);
		return header;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Orientation is reapplied each time the activity returns to the foreground, not just on
		// creation.
		applyOrientationSetting();
	}
}
