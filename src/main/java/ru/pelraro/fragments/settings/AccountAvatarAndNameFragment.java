/*
 * Shows one row per mail account where the user can change that account's first name, last name
 * and avatar. A name edit opens a dialog whose result comes back through onActivityResult. The new
 * value is written to the account's user data at once, then sent to the server, and written back
 * to the old value if the request fails. An avatar edit first asks for a photo source; the picked
 * or captured image is then handed to the data manager for upload, while AvatarHandler feeds a
 * cancelable progress dialog. The profile being edited and the camera's file path are kept in
 * fields and saved with instance state, because they must outlive the external picker activity.
 */
package ru.pelraro.fragments.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.my.mail.R;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.ctrl.CancelableProgressDialog;
import ru.pelraro.ctrl.dialogs.HoloProgressDialog;
import ru.pelraro.ctrl.dialogs.NameEditDialog;
import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.AvatarChangeCommand;
import ru.pelraro.mailbox.cmd.resize.ImageResizeParams;
import ru.pelraro.mailbox.cmd.resize.ImageSource;
import ru.pelraro.mailbox.cmd.resize.ResizeCropCommand;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.net.RequestArbitor;
import ru.pelraro.registration.validator.NameValidator;
import ru.pelraro.registration.validator.SurnameValidator;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.MiscUtils;

@Log.LogConfig(level = Log.Level.D, tag = "AccountAvatarAndNameFragment")
public class AccountAvatarAndNameFragment extends Fragment implements AttachmentCallback {

	/**
	 * onActivityResult tells results apart only by request code, so every code here must differ
	 * from the others. The photo source actions pass CAMERA_REQUEST_CODE and GALLERY_REQUEST_CODE
	 * from outside this class.
	 */
	public static final int GALLERY_REQUEST_CODE = 0x24;
	public static final int CAMERA_REQUEST_CODE = 0x0b;
	public static final int FILE_REQUEST_CODE = 0x0e;
	public static final int FIRST_NAME_REQUEST_CODE = 0x25;
	public static final int LAST_NAME_REQUEST_CODE = 0x26;
	/**
	 * Fragment manager tag under which the photo source dialog is shown.
	 */
	private static final String SELECT_AVATAR_TAG = "TAG_SELECT_AVATAR_COURCE";
	private static final int CHOOSE_PHOTO_REQUEST_CODE = 0x0d;
	private static final Log LOG = Log.forClass(AccountAvatarAndNameFragment.class);

	/**
	 * The upload progress dialog, or null when none is shown; showProgress and dismissProgress
	 * keep at most one open.
	 */
	protected HoloProgressDialog progressDialog;
	protected CommonDataManager dataManager;
	/**
	 * A new handler is created for each upload in uploadAvatar, so onDetach clears only the most
	 * recent one.
	 */
	protected AvatarHandler avatarHandler;

	/**
	 * Absolute path of the file the camera was told to write into. It is set through
	 * onCameraFileCreated before the camera starts and read when the camera result arrives.
	 */
	private String pendingPhotoPath;
	private ProfileListAdapter profilesAdapter;
	private SimpleAccessor accessor;
	/**
	 * Profile whose avatar is being changed. It is set when a photo source is chosen and read by
	 * uploadAvatar after the picker returns.
	 */
	private MailboxProfile profile;
	private AccountManager accountManager;

	/**
	 * Going back closes the whole host activity, not just this fragment.
	 */
	private final ActionBar.Action backAction = new ActionBar.Action(R.drawable.ic_top_bar_back) {
		@Override
		protected void onAction() {
			getActivity().finish();
		}
	};

	/**
	 * Passes upload progress messages to the fragment through a weak reference, so the fragment is
	 * not kept alive. A message is dropped when the fragment is gone or has no activity.
	 */
	protected static class AvatarHandler extends Handler {

		private WeakReference<AccountAvatarAndNameFragment> activityRef;

		protected void clearActivity() {
			activityRef.clear();
		}

		public AvatarHandler(AccountAvatarAndNameFragment fragment) {
			activityRef = new WeakReference<AccountAvatarAndNameFragment>(fragment);
		}

		@Override
		public void handleMessage(Message message) {
			if (activityRef.get() != null) {
				AccountAvatarAndNameFragment avatarFragment = activityRef.get();
				if (avatarFragment != null && avatarFragment.getActivity() != null) {
					switch (message.what) {
					// Message code 1 carries a ChangeAvatarCommand.AvatarResult holding progress
					// and max; every other code is ignored.
					case 1:
						ChangeAvatarCommand.AvatarResult result = (ChangeAvatarCommand.AvatarResult) message.obj;
						avatarFragment.updateProgress(result.getProgress(), result.getMax());
						break;
					default:
						break;
					}
				}
			}
		}

	}

	/**
	 * Sends the upload's outcome to the fragment, but only while it is still added. Any status
	 * other than OK goes to onAvatarError.
	 */
	private static class AvatarUploadCallback implements RequestArbitor.CompletionListener {

		private final WeakReference<AccountAvatarAndNameFragment> activityRef;

		public AvatarUploadCallback(AccountAvatarAndNameFragment fragment) {
			activityRef = new WeakReference<AccountAvatarAndNameFragment>(fragment);
		}

		@Override
		public void onCommandComplete(Command command) {
			AccountAvatarAndNameFragment fragment = activityRef.get();
			if (fragment != null && fragment.isAdded()) {
				// The completed command must be an AvatarChangeCommand; any other type throws
				// ClassCastException here.
				AvatarChangeCommand avatarCommand = (AvatarChangeCommand) command;
				if (avatarCommand.getStatus().equals(ServerRequest.Status.OK)) {
					fragment.onAvatarUploaded();
				} else {
					fragment.onAvatarError(avatarCommand);
				}
			}
		}
	}

	/**
	 * Redraws the list after each per-account user data refresh started in onCreate.
	 * refreshAccountsList does nothing when the fragment is not added.
	 */
	private static class AccountRefreshCallback implements RequestArbitor.CompletionListener {

		private final WeakReference<AccountAvatarAndNameFragment> activityRef;

		public AccountRefreshCallback(AccountAvatarAndNameFragment fragment) {
			activityRef = new WeakReference<AccountAvatarAndNameFragment>(fragment);
		}

		@Override
		public void onCommandComplete(Command command) {
			AccountAvatarAndNameFragment fragment = activityRef.get();
			if (fragment != null) {
				fragment.refreshAccountsList();
			}
		}
	}

	@Override
	public void onCameraFileCreated(String path) {
		pendingPhotoPath = path;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both values must survive recreation while the camera or gallery is in front. A null
		// profile casts to Serializable without error.
		outState.putString("pending_photo_path", pendingPhotoPath);
		outState.putSerializable("avatar_profile", (Serializable) profile);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a BaseMailActivity, or this throws ClassCastException; its accessor
		// guards every server call made through runWithAccess.
		accessor = ((BaseMailActivity) activity).getAccessor();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Stops progress messages from reaching this instance once it is detached.
		if (avatarHandler != null) {
			avatarHandler.clearActivity();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the values saved in onSaveInstanceState before any later callback can read
			// them.
			pendingPhotoPath = savedInstanceState.getString("pending_photo_path");
			profile = (MailboxProfile) savedInstanceState.getSerializable("avatar_profile");
		}
		dataManager = ((MailApplication) getActivity().getApplicationContext()).getDataManager();
		accountManager = AccountManager.get(getActivity());
		// Starts one user data refresh per account; each completion redraws the list through
		// AccountRefreshCallback.
		refreshAllUserData();
		Flurry.logNameAvatarView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.account_avatar_name_fragment, container, false);
		ActionBar topBar = (ActionBar) root.findViewById(R.id.top_bar);
		topBar.setTitle(R.string.name_and_avatar);
		topBar.setLeftAction(backAction);
		View listFooter = inflater.inflate(R.layout.account_options_footer_view, null, false);
		ListView accounts = ((ListView) root.findViewById(R.id.accounts_list));
		setupAccountsList(accounts, listFooter);
		return root;
	}

	private void setupAccountsList(ListView list, View listFooter) {
		// The adapter lists the data manager's accounts and reports clicks back here. First and
		// last name use different validators but share showNameDialog.
		profilesAdapter = new ProfileListAdapter(getActivity(), dataManager.getAccounts());
		profilesAdapter.setListener(new ProfileListAdapter.ProfileActionListener() {
			@Override
			public void onAvatarClicked(MailboxProfile profile) {
				showAvatarSourceDialog(profile);
			}

			@Override
			public void onFirstNameClicked(MailboxProfile profile, String firstName) {
				showNameDialog(R.string.first_name_title, profile, firstName, FIRST_NAME_REQUEST_CODE,
						new NameValidator(getActivity()));
			}

			@Override
			public void onLastNameClicked(MailboxProfile profile, String lastName) {
				showNameDialog(R.string.last_name_title, profile, lastName, LAST_NAME_REQUEST_CODE,
						new SurnameValidator(getActivity()));
			}


		});
		// The footer is added before setAdapter, which older Android list views require.
		list.addFooterView(listFooter);
		list.setAdapter(profilesAdapter);
	}

	/**
	 * The dialog returns its result to this fragment's onActivityResult with the given request
	 * code. applyNameChange uses that code to tell a first name from a last name; the firstName
	 * parameter carries either one.
	 */
	private void showNameDialog(int titleId, MailboxProfile profile, String firstName, int requestCode,
			UserDataValidator validator) {
		NameEditDialog dialog = NameEditDialog.newInstance(titleId, profile.getLogin(), firstName, validator);
		dialog.setTargetFragment(this, requestCode);
		dialog.show(getFragmentManager());
	}

	/**
	 * Only redraws the rows. The adapter rereads names from account user data when it binds a row,
	 * so a call after saveUserData shows the new value. The isAdded guard covers callbacks that
	 * arrive after the fragment is removed.
	 */
	private void refreshAccountsList() {
		if (isAdded()) {
			profilesAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Used together with hasFrontCamera to decide which photo sources the chooser offers.
	 */
	public static boolean hasCamera(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	public static boolean hasFrontCamera(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
	}

	private void showAvatarSourceDialog(MailboxProfile profile) {
		// Offers only the photo sources the device's cameras allow. showAllowingStateLoss lets the
		// dialog appear even after state is saved. The choice and its profile come back with
		// CHOOSE_PHOTO_REQUEST_CODE.
		ProfileActionsDialog commentsDialog = ProfileActionsDialog.newInstance(R.string.mapp_choose_photo, profile, ChoosePhotoActions
				.availableActions(hasCamera(getActivity()), hasFrontCamera(getActivity())));
		commentsDialog.setTargetFragment(this, CHOOSE_PHOTO_REQUEST_CODE);
		commentsDialog.showAllowingStateLoss(getFragmentManager(), SELECT_AVATAR_TAG);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each branch checks its own request code together with RESULT_OK, so a cancelled picker
		// or dialog changes nothing.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CHOOSE_PHOTO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			// The chosen action and the profile it applies to both come from the source dialog's
			// result intent.
			applyPhotoActions((ChoosePhotoActions) data.getSerializableExtra("extra_item_click_action"),
					(MailboxProfile) data.getSerializableExtra(ProfileActionsDialog.PROFILE_EXTRA_KEY));
		}

		if (requestCode == CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			// The camera wrote into the file at pendingPhotoPath, so that saved path is uploaded;
			// data is not read here.
			onFilePathSelected(pendingPhotoPath);
		}
		if (requestCode == GALLERY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			// The gallery returns a set of paths. Only the first one in iteration order is
			// uploaded, and an empty or missing set is ignored.
			HashSet<String> files = (HashSet<String>) data.getSerializableExtra("EXT_FILE_SET");
			if (files != null && files.size() > 0) {
				onFilePathSelected(files.iterator().next());
			}
		}
		if (requestCode == FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			handlePickedFile(data, getActivity(), this);
		}
		if ((requestCode == FIRST_NAME_REQUEST_CODE || requestCode == LAST_NAME_REQUEST_CODE)
				&& resultCode == Activity.RESULT_OK) {
			applyNameChange(requestCode, data);
		}
	}

	/**
	 * Without network a toast is shown and nothing is stored. Otherwise the new value is written
	 * to account user data first, so the list shows it right away, and then sent; changeName
	 * writes the old value back if the server rejects it.
	 */
	private void applyNameChange(int requestCode, Intent data) {
		final String login = data.getStringExtra("arg_login");
		final String newName = data.getStringExtra("arg_name");
		final String oldName = data.getStringExtra("arg_prev_name");
		if (!MiscUtils.isNetworkAvailable(getActivity())) {
			Toast.makeText(getActivity(), R.string.changing_name_operation_fail, Toast.LENGTH_SHORT).show();
		} else {
			if (requestCode == FIRST_NAME_REQUEST_CODE) {
				saveUserData(login, "account_key_first_name", newName);
				changeFirstName(login, newName, oldName);
			} else {
				saveUserData(login, "account_key_last_name", newName);
				changeLastName(login, newName, oldName);
			}
			refreshAccountsList();
		}
	}

	/**
	 * Turns a picked URI into either a file path or a content URI with its size. It queries the
	 * media store for data path, display name and size. A non-empty path goes to
	 * onFilePathSelected; an empty one sends the URI to onContentUriSelected with its size, or 0
	 * when that column is absent. With no cursor the URI is treated as a file: its path is passed
	 * if that file exists, otherwise the whole URI string. A cursor with no rows calls nothing.
	 */
	public static void handlePickedFile(Intent data, Context context, AttachmentCallback attachmentCallback) {
		final Uri uri = data.getData();
		Cursor cursor = null;
		final String columnsMap[] = new String[] { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
				MediaStore.MediaColumns.SIZE };
		try {
			cursor = context.getContentResolver().query(uri, columnsMap, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(columnsMap[0]);
					String path = null;
					if (columnIndex >= 0) {
						path = cursor.getString(columnIndex);
					}
					if (path == null || path.trim().length() == 0) {
						long size = 0;
						columnIndex = cursor.getColumnIndex(columnsMap[2]);
						if (columnIndex >= 0) {
							size = cursor.getLong(columnIndex);
						}
						if (uri != null) {
							attachmentCallback.onContentUriSelected(uri.toString(), size);
						}
					} else {
						// remote paths are ignored
						if (!path.contains("http")) {
							attachmentCallback.onFilePathSelected(path);
						}
					}
				}
			} else {
				File file = new File(uri.getPath());
				if (file.exists()) {
					attachmentCallback.onFilePathSelected(uri.getPath());
				} else {
					attachmentCallback.onFilePathSelected(uri.toString());
				}
			}
		} finally {
			// Closes the cursor even when the query or a callback throws.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public void onFilePathSelected(String photoPath) {
		// A real file path is wrapped in ImageResizeParams as the upload's image source.
		uploadAvatar(new ImageResizeParams(photoPath));
	}

	@Override
	public void onContentUriSelected(String photoPath, long sizeInBytes) {
		// A content URI has no file path, so it is passed with its size to ResizeCropCommand
		// instead.
		uploadAvatar(new ResizeCropCommand(photoPath, sizeInBytes));
	}

	/**
	 * Uploads for the profile field, which applyPhotoActions must have set; without network only a
	 * toast is shown. Under the accessor it starts the send command, feeds progress through a
	 * fresh AvatarHandler and routes completion to AvatarUploadCallback.
	 */
	void uploadAvatar(final ImageSource imageSource) {
		if (!MiscUtils.isNetworkAvailable(getActivity())) {
			Toast.makeText(getActivity(), R.string.send_avatar_restore_inet, Toast.LENGTH_SHORT).show();
		} else {
			runWithAccess(new AccessibilityAction() {
				@Override
				public void access(AccessCallBackHolder holder) throws AccessibilityException {
					AccountAvatarAndNameFragment.this.avatarHandler = new AvatarHandler(
							AccountAvatarAndNameFragment.this);
					final ServerCommand command = dataManager.startSendingAvatarImage(profile.getLogin(), holder,
							new ChangeAvatarCommand.AvatarCommandParams(imageSource), avatarHandler,
							new AvatarUploadCallback(AccountAvatarAndNameFragment.this));
					// The progress dialog gets the command so its cancel button can stop the
					// upload.
					showProgress(getResources().getText(R.string.mailbox_sending_avatar), command);
				}
			});
		}
	}

	/**
	 * The other half of the name is read from stored user data and passed as both new and old
	 * value, so a failure leaves it unchanged. Example: changing the first name from Anna to Ann
	 * with stored last name Lee sends Ann and Lee; on failure Anna and Lee are written back.
	 */
	private void changeFirstName(String login, String firstName, String oldFirstName) {
		final String lastName = loadUserData(login, "account_key_last_name");
		changeName(login, firstName, oldFirstName, lastName, lastName);
	}

	private void changeLastName(String login, String lastName, String oldLastName) {
		final String firstName = loadUserData(login, "account_key_first_name");
		changeName(login, firstName, firstName, lastName, oldLastName);
	}

	/**
	 * Sends both names to the server under the accessor. On success it redraws the list and logs a
	 * change. On failure or cancellation it writes the old value back for each non-null name,
	 * shows a network error toast only while the fragment is added, and logs the status.
	 */
	private void changeName(final String login, final String firstName, final String oldFirstName,
			final String lastName, final String oldLastName) {
		runWithAccess(new AccessibilityAction() {
			@Override
			public void access(AccessCallBackHolder holder) throws AccessibilityException {
				dataManager.changeName(login, holder, firstName, lastName, new RequestArbitor.CompletionListener() {
					@Override
					public void onCommandComplete(Command command) {
						// A cancelled command counts as a failure even when its status is OK.
						if (((ServerRequest) command).getStatus() == ServerRequest.Status.OK && !command.isCancelled()) {
							refreshAccountsList();
							if (firstName != null) {
								Flurry.logNameFirstNameChanged();
							} else if (lastName != null) {
								Flurry.logNameLastNameChanged();
							}
						} else {
							if (firstName != null) {
								saveUserData(login, "account_key_first_name", oldFirstName);
							}
							if (lastName != null) {
								saveUserData(login, "account_key_last_name", oldLastName);
							}
							if (isAdded()) {
								Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_LONG).show();
							}
							Flurry.logNameSendNameError(((ServerRequest) command).getStatus().toString());
						}
					}
				});
			}
		});
	}

	private void saveUserData(String login, String key, String value) {
		// User data is keyed by login under the app's fixed account type; ProfileListAdapter reads
		// the same keys.
		accountManager.setUserData(new Account(login, "com.my.mail"), key, value);
	}

	private String loadUserData(String login, String key) {
		return accountManager.getUserData(new Account(login, "com.my.mail"), key);
	}

	/**
	 * Runs the action through the accessor. If access is granted later, onAccessed passes the same
	 * action and callback to the accessor again; a cancel closes the host activity.
	 */
	private void runWithAccess(final AccessibilityAction action) {
		accessor.access(action, new AccessCallBack() {
			@Override
			public void onAccessDenied() {

			}

			@Override
			public boolean onCancelled() {
				getActivity().finish();
				return true;
			}

			@Override
			public void onAccessed() {
				accessor.access(action, this);
			}
		});
	}

	private void applyPhotoActions(ChoosePhotoActions item, MailboxProfile profile) {
		// The profile is stored before the source launches, because uploadAvatar reads it only
		// when the picker or camera result arrives. This fragment serves both as the launcher and
		// as the callback.
		this.profile = profile;
		item.launch(this, this);
	}

	/**
	 * With no accounts nothing is refreshed.
	 */
	private void refreshAllUserData() {
		List<MailboxProfile> accounts = dataManager.getAccounts();
		for (MailboxProfile account : accounts) {
			dataManager.refreshUserData(new BaseMailboxContext(account), new AccountRefreshCallback(this));
		}
	}

	/**
	 * Clears the field as well, so a second call does nothing.
	 */
	protected void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void showProgress(CharSequence msg, final ServerCommand command) {
		// Dismisses any dialog already open first, so two are never open at once.
		if (progressDialog != null) {
			dismissProgress();
		}
		progressDialog = new CancelableProgressDialog(getActivity(), msg.toString(),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						command.cancel();
					}
				}
		);
		progressDialog.show();
	}

	/**
	 * Called from AvatarHandler. Both values are cast to int, and nothing happens when no dialog
	 * is shown.
	 */
	private void updateProgress(long progress, long max) {
		if (progressDialog != null) {
			progressDialog.setMax((int) max);
			progressDialog.setProgress((int) progress);
		}
	}

	private void onAvatarUploaded() {
		dismissProgress();
		refreshAccountsList();
		Flurry.logNameAvatarChanged();
	}

	/**
	 * Picks one message, checked in this order: the command's detail error message, then a
	 * connection timeout, then a generic failure whose log includes the status.
	 */
	private void onAvatarError(AvatarChangeCommand avatarCommand) {
		dismissProgress();
		if (avatarCommand.getDetailErrorCode() != null) {
			int errorMsg = avatarCommand.getDetailErrorCode().getMessageId();
			Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
			Flurry.logNameSendAvatarError(getString(errorMsg));
		} else if (avatarCommand.getStatus() == ServerRequest.Status.ERROR_CONNECTION_TIMEOUT) {
			Toast.makeText(getActivity(), R.string.avatar_operation_timeout, Toast.LENGTH_SHORT).show();
			Flurry.logNameSendAvatarError("connection timeout");
		} else {
			Toast.makeText(getActivity(), R.string.avatar_operation_fail, Toast.LENGTH_SHORT).show();
			Flurry.logNameSendAvatarError("error code=" + avatarCommand.getStatus());
		}
	}
}
