/*
 * Binds one row per mailbox profile with its login and a link to end that account's sessions. The
 * link is active only when ChooseAccountActivity.isLoginSmsPending is true for the login. A click
 * passes the row's profile, stored as a tag on the link, to the SessionListener given at
 * construction.
 */
package ru.pelraro.fragments.settings;

import android.accounts.AccountManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailbox.content.MailboxProfile;

public class SessionListAdapter extends BaseAdapter {

	private List<MailboxProfile> profiles;
	private final LayoutInflater inflater;
	private final Context context;
	private SessionListener listener;

	public interface SessionListener {
		void onTerminateSessions(MailboxProfile profile);
	}

	/**
	 * The listener is called on each click of an enabled link without a null check, so it must not
	 * be null.
	 */
	public SessionListAdapter(Context context, List<MailboxProfile> profiles, SessionListener listener) {
		this.context = context;
		this.profiles = profiles;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return profiles.size();
	}

	@Override
	public Object getItem(int position) {
		return getProfile(position);
	}

	public MailboxProfile getProfile(int position) {
		return profiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.account_security_item, null);
		}
		MailboxProfile profile = profiles.get(position);
		bindSessionRow(view, profile);
		return view;
	}

	private void bindSessionRow(View view, MailboxProfile profile) {
		TextView emailText = (TextView) view.findViewById(R.id.account_email);
		emailText.setText(profile.getLogin());
		View terminateLink = view.findViewById(R.id.terminate_sessions);
		// The click listener reads the profile from this tag, not from a captured variable.
		terminateLink.setTag(profile);
		// Disabled rows drop any click listener left from a reused view.
		if (ChooseAccountActivity.isLoginSmsPending(AccountManager.get(context), profile.getLogin())) {
			view.findViewById(R.id.terminate_text).setEnabled(true);
			terminateLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onTerminateSessions((MailboxProfile) v.getTag());
				}
			});
		} else {
			view.findViewById(R.id.terminate_text).setEnabled(false);
			terminateLink.setOnClickListener(null);
		}
	}

	/**
	 * Replaces the list without notifying the view; callers must call notifyDataSetChanged
	 * afterwards.
	 */
	public void setProfiles(List<MailboxProfile> profiles) {
		this.profiles = profiles;
	}

}
