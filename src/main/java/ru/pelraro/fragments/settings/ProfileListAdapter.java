/*
 * Binds one row per mailbox profile showing the login, the avatar and the first and last name,
 * with click targets that report through ProfileActionListener. Names are read from account user
 * data each time a row is bound, so notifyDataSetChanged is enough to show saved changes. Rows
 * whose profile fails isAccountAuthorized get a grey background, a disabled avatar and hidden name
 * edit icons. Each clickable view carries its profile as a tag, so recycled rows report the
 * profile they currently show.
 */
package ru.pelraro.fragments.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.bitmapfun.upgrade.MailImageLoader;

class ProfileListAdapter extends BaseAdapter {

	private List<MailboxProfile> profiles;
	private final LayoutInflater inflater;
	private final Context context;
	private final MailImageLoader imageLoader;
	private final int avatarSize;
	private AccountManager accountManager;
	/**
	 * The avatar click skips a null listener, but the name icon clicks call it without a check, so
	 * it must be set before any name icon is clicked.
	 */
	ProfileListAdapter.ProfileActionListener listener = null;

	public interface ProfileActionListener {
		void onAvatarClicked(MailboxProfile profile);
		void onFirstNameClicked(MailboxProfile profile, String firstName);
		void onLastNameClicked(MailboxProfile profile, String lastName);
	}

	public void setListener(ProfileActionListener listener) {
		this.listener = listener;
	}

	public ProfileListAdapter(Context context, List<MailboxProfile> profiles) {
		this.context = context;
		this.profiles = profiles;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = ((MailApplication) context.getApplicationContext()).getImageLoader();
		avatarSize = (int) context.getResources().getDimension(R.dimen.mail_list_item_avatar_size);
		accountManager = AccountManager.get(context);
	}

	@Override
	public int getCount() {
		return profiles.size();
	}

	@Override
	public Object getItem(int position) {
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
			view = inflater.inflate(R.layout.avatar_name_item, null);
		}
		MailboxProfile profile = profiles.get(position);
		bindProfileView(view, profile);
		return view;
	}

	private void bindProfileView(View root, MailboxProfile profile) {
		View item = root.findViewById(R.id.account_details);
		// Authorized rows are white and others light grey; the same check drives the enabled state
		// of the avatar and name fields.
		int backgroundColor = isAccountAuthorized(profile) ?
				context.getResources().getColor(R.color.white) : context.getResources().getColor(R.color.grey_light);
		item.setBackgroundColor(backgroundColor);
		TextView emailText = (TextView) root.findViewById(R.id.account_email);
		emailText.setText(profile.getLogin());
		String accountName = bindNameFields(root, profile);
		ImageView avatar = (ImageView) root.findViewById(R.id.account_avatar);
		if (avatar != null) {
			avatar.setEnabled(isAccountAuthorized(profile));
			// The avatar is drawn from the login and the joined full name.
			imageLoader.displayAvatar(avatar, profile.getLogin(), accountName, avatarSize, context);
			avatar.setTag(profile);
			avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onAvatarClicked((MailboxProfile) v.getTag());
					}
				}
			});
		}
	}

	/**
	 * Returns the joined name for the avatar. The click listeners capture the names read here, so
	 * an edit dialog starts with the values shown at bind time.
	 */
	private String bindNameFields(View root, MailboxProfile profile) {
		final Account account = new Account(profile.getLogin(), "com.my.mail");
		final String firstName = accountManager.getUserData(account, "account_key_first_name");
		final String lastName = accountManager.getUserData(account, "account_key_last_name");
		TextView firstNameText = (TextView) root.findViewById(R.id.account_first_name);
		firstNameText.setText(firstName);
		firstNameText.setEnabled(isAccountAuthorized(profile));
		firstNameText.setHorizontallyScrolling(true);
		TextView lastNameText = (TextView) root.findViewById(R.id.account_last_name);
		lastNameText.setText(lastName);
		lastNameText.setEnabled(isAccountAuthorized(profile));
		lastNameText.setHorizontallyScrolling(true);
		ImageView firstNameIcon = (ImageView) root.findViewById(R.id.account_first_name_icon);
		firstNameIcon.setTag(profile);
		firstNameIcon.setVisibility(isAccountAuthorized(profile) ? View.VISIBLE : View.GONE);
		firstNameIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onFirstNameClicked((MailboxProfile) v.getTag(), firstName);
			}
		});
		ImageView lastNameIcon = (ImageView) root.findViewById(R.id.account_last_name_icon);
		lastNameIcon.setTag(profile);
		lastNameIcon.setVisibility(isAccountAuthorized(profile) ? View.VISIBLE : View.GONE);
		lastNameIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onLastNameClicked((MailboxProfile) v.getTag(), lastName);
			}
		});
		return joinNames(firstName, lastName);
	}

	/**
	 * Skips null or empty parts and joins the rest with a space. Ann and Lee give "Ann Lee", Ann
	 * and null give "Ann", and two empty names give an empty string.
	 */
	private String joinNames(String firstName, String lastName) {
		List<String> names = new ArrayList<>();
		if (!TextUtils.isEmpty(firstName)) {
			names.add(firstName);
		}
		if (!TextUtils.isEmpty(lastName)) {
			names.add(lastName);
		}
		return TextUtils.join(" ", names);
	}

	/**
	 * True when ChooseAccountActivity.isLoginSmsPending returns true for the profile's login.
	 */
	private boolean isAccountAuthorized(MailboxProfile account) {
		return ChooseAccountActivity.isLoginSmsPending(AccountManager.get(context), account.getLogin());
	}

	/**
	 * Clears the list object the adapter holds, which is the same object passed to the constructor
	 * or to setProfiles.
	 */
	public void clearProfiles() {
		profiles.clear();
	}

	/**
	 * Replaces the list without notifying the view; callers must call notifyDataSetChanged
	 * afterwards.
	 */
	public void setProfiles(List<MailboxProfile> profiles) {
		this.profiles = profiles;
	}

}
