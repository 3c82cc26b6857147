package ru.pelraro.fragments.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.my.mail.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.ListView;

import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.ui.AnalyticActivity;

public class AboutActivity extends AnalyticActivity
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

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

        ActionBar b = (ActionBar)findViewById(R.id.top_bar);
        b.setTitle(R.string.mapp_set_other_about);
        b.setLeftAction(backAction);
		TextView copyright = (TextView) findViewById(R.id.copyright);
		if (copyright != null) {
			copyright.setText(getCopyrightText());
		}

		ListView legalInformation = (ListView) findViewById(R.id.legal_information);
		// The header and footer are added before setAdapter, which older Android versions require.
		legalInformation.addHeaderView(createHeaderView(), null, true);
		legalInformation.addFooterView(createFooterView(), null, true);
		final String[] values = getResources().getStringArray(R.array.legal_information_values);
		// The titles come from legal_information_keys, and each title's index must match its URI
		// in legal_information_values.
		legalInformation.setAdapter(new ArrayAdapter(this, R.layout.legal_information_item, R.id.item, getResources().getStringArray(R.array.legal_information_keys)));

		legalInformation.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
				// position 0 is the header view
				if (position == 0 || position > values.length) return;
				// List position p opens values[p - 1]. With 3 keys and 3 values, positions 1 to 3
				// open values[0] to values[2], and position 4, the footer, is caught by the check
				// above.
				final Intent intent  = new Intent(Intent.ACTION_VIEW, Uri.parse(values[position - 1]));
				AboutActivity.this.startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Orientation is reapplied each time the activity returns to the foreground, not just on
		// creation.
		applyOrientationSetting();
	}

	private View createHeaderView()
	{
		final LayoutInflater layoutInflater = LayoutInflater.from(this);
		// The header is inflated without a parent, so the ListView supplies its layout params.
		View header = layoutInflater.inflate(R.layout.about_header, null);
		TextView versionView = (TextView) header.findViewById(R.id.version);
		versionView.setText(getVersionText());
		return header;
	}

	private View createFooterView()
	{
		final LayoutInflater layoutInflater = LayoutInflater.from(this);
		View header = layoutInflater.inflate(R.layout.about_footer, null);

		final TextView acknowledgements = (TextView) header.findViewById(R.id.acknowledgements);
		acknowledgements.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(final View view)
			{
				// setPackage limits the explicit intent to this app's own package.
				startActivity(new Intent(AboutActivity.this, AcknowledgementsActivity.class).setPackage(getPackageName()));
			}
		});
		return header;
	}

	public String getCopyrightText() {
		GregorianCalendar calendar = new GregorianCalendar();
		final int year = calendar.get(Calendar.YEAR);
		// The year comes from the device clock at the time the text is built.
		return getString(R.string.copyright, year);
	}

	public String getVersionText() {
		// The string is formatted with the version name and then the build date.
		return getString(R.string.mapp_vers, getVersionName(), getBuildDate());
	}

    private String getVersionName()
    {
        String versionName = "";
        try
        {
            // Any failure, including an unknown package, leaves the version name as an empty
            // string.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch(Throwable ignored)
        {
        }
        return versionName;
    }

	private String getBuildDate() {
		// The build_date resource must match dd.MM.yyyy. If parsing fails, the raw resource string
		// is shown instead; otherwise the date is reformatted in the user's locale with day and
		// year.
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        Date date = null;
		try {
			date = df.parse(getString(R.string.build_date));
		} catch (ParseException e) {
			e.printStackTrace();
			return getString(R.string.build_date);
		}
        return DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE );
	}
}
