/*
 * Extends the email-suggestion registration form with an avatar. Tapping the avatar opens a dialog
 * of photo sources, and the chosen action's result comes back through onActivityResult. The picked
 * file or content URI is resized by a background command, shown in the avatar view, and its
 * compressed file path is passed to the confirmation screen. The camera target path and the
 * compressed path go into the instance state, so they survive recreation while the camera or a
 * picker is open. The class also strips the registration domain from suggested addresses and
 * supplies the views, confirmation activity and domain the base form asks for.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import ru.pelraro.ctrl.dialogs.HoloProgressDialog;
import ru.pelraro.fragments.settings.AccountAvatarAndNameFragment;
import ru.pelraro.fragments.settings.AttachmentCallback;
import ru.pelraro.fragments.settings.ChoosePhotoActions;
import ru.pelraro.fragments.settings.ProfileActionsDialog;
import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.mailapp.ConfirmationMyComActivity;
import ru.pelraro.mailbox.cmd.AsyncTaskCommand;
import ru.pelraro.mailbox.cmd.AvatarResizeCommand;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.resize.ImageResizeParams;
import ru.pelraro.mailbox.cmd.resize.ImageSource;
import ru.pelraro.mailbox.cmd.resize.ResizeCropCommand;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.registration.ui.RegViewInterface;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.bitmapfun.upgrade.BitmapDecoder;

public class RegistrationMyComFragment extends EmailSuggestRegistrationFragment implements AttachmentCallback {
    public static final String AVATAR_PATH_KEY = "avatar_path";
    private static final String SELECT_AVATAR_SOURCE_TAG = "TAG_SELECT_AVATAR_SOURCE";
    /**
     * Request code the photo-source dialog reports back with, as set through setTargetFragment in
     * showPhotoSourceChooser.
     */
    private static final int PHOTO_REQUEST_CODE = 13;
    private static final String SELECTED_PATH_KEY = "selected_path";
    private static final String COMPRESSED_PATH_KEY = "compressed_path";

    private ImageView avatarView;

    /**
     * Pixel size from a dimension resource, used as both width and height of the decoded avatar
     * preview.
     */
    private int avatarSize;

    private HoloProgressDialog progressDialog;

    private final ActionBar.Action backAction = new ActionBar.Action(R.drawable.ic_top_bar_back) {
        @Override
        protected void onAction() {
            getActivity().finish();
        }
    };

    /**
     * Done, Next, or an unspecified action reported as IME_NULL, such as a hardware Enter, on the
     * email field works like pressing the form's next button. Other actions return false and keep
     * the default handling.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean result = false;
            if (actionId == EditorInfo.IME_NULL
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_NEXT) {
                onNextButtonClicked();
                result = true;
            }

            return result;
        }
    };

    /**
     * selectedPath is the file the camera is told to write, set by onCameraFileCreated before the
     * photo is taken. compressedPath is the resized avatar file from AvatarResizeTask that is sent
     * on to confirmation.
     */
    private String selectedPath;
    private String compressedPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        avatarSize = getResources().getDimensionPixelSize(R.dimen.registration_add_account_size);
        // On recreation both paths are restored, so a camera result arriving after the activity
        // was rebuilt still finds its target file.
        if (savedInstanceState != null) {
            selectedPath = savedInstanceState.getString(SELECTED_PATH_KEY);
            compressedPath = savedInstanceState.getString(COMPRESSED_PATH_KEY);
            if (compressedPath != null) {
                BitmapDecoder.decodeSampledBitmapFromFile(compressedPath, avatarSize, avatarSize, null);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ActionBar actionBar = (ActionBar) view.findViewById(R.id.actionbar);
        actionBar.setLeftAction(backAction);

        view.findViewById(R.id.add_account_avatar).setOnClickListener(avatarClickListener);
        avatarView = (ImageView) view.findViewById(R.id.account_avatar);

        EditText mailbox = (EditText) view.findViewById(R.id.email);
        mailbox.setOnEditorActionListener(editorActionListener);
        return view;
    }

    @Override
    protected void setEmailSuggestions(List<String> suggestions) {
        List<String> names = new ArrayList<>();
        for (String name : suggestions) {
            names.add(name.replace(getString(R.string.registration_main_domain), ""));
        }
        super.setEmailSuggestions(names);
    }

    @Override
    protected String getDomain() {
        String domain = getString(R.string.registration_main_domain);
        // Drops the first character of the domain resource. With "@example.com" this returns
        // "example.com", the same domain setEmailSuggestions strips.
        return domain.substring(1, domain.length());
    }

    @Override
    protected RegViewInterface getSurNameRegView(View view) {
        return (RegViewInterface) view.findViewById(R.id.last_name);
    }

    @Override
    protected RegViewInterface getFirstNameRegView(View view) {
        return (RegViewInterface) view.findViewById(R.id.username);
    }

    @Override
    protected int getSex() {
        return 1;
    }

    @Override
    protected Intent getConfirmationIntent() {
        return new Intent(getActivity(), ConfirmationMyComActivity.class);
    }

    private void showSuggestions() {
        progressDialog = HoloProgressDialog.show(getActivity(), "",
                getString(R.string.registration_avatar_prepare));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Canceled results are ignored for every request code, and so are codes not listed.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 11:
                    // the photo was written to the previously chosen path
                    onFilePathSelected(selectedPath);
                    return;
                case PHOTO_REQUEST_CODE:
                    // The dialog returns the chosen action as a serializable extra; launch then
                    // starts it with this fragment as both the result target and the attachment
                    // callback.
                    ChoosePhotoActions actionId = (ChoosePhotoActions) (data.getSerializableExtra("extra_item_click_action"));
                    actionId.launch(this, this);
                    break;
                case 14:
                    AccountAvatarAndNameFragment.handlePickedFile(data, getActivity(), this);
                    break;
                case 36:
                    // the first of the selected files becomes the avatar
                    final HashSet<String> filepaths = (HashSet<String>) data.getSerializableExtra("EXT_FILE_SET");
                    if (filepaths != null && filepaths.size() > 0) {
                        onFilePathSelected(filepaths.iterator().next());
                    }
                    break;
            }
        }
    }

    @Override
    public void onFilePathSelected(String path) {
        // Both selection paths end in resizeAndUploadAvatar: a file path is wrapped in
        // ImageResizeParams, and a content URI with its byte size in ResizeCropCommand.
        resizeAndUploadAvatar(new ImageResizeParams(path));
    }

    @Override
    public void onContentUriSelected(String contentUri, long size) {
        resizeAndUploadAvatar(new ResizeCropCommand(contentUri, size));
    }

    private void resizeAndUploadAvatar(ImageSource source) {
        // The progress dialog is shown before the task starts and dismissed in
        // onAsyncCommandCompleted on success or failure, as long as the fragment is still added.
        showSuggestions();
        final AvatarResizeTask resizeTask = new AvatarResizeTask(new ChangeAvatarCommand.AvatarCommandParams(source), getActivity(), avatarSize);
        final AsyncTaskCommand asyncTask = new AsyncTaskCommand(resizeTask) {
            @Override
            protected void onAsyncCommandCompleted() {
                // This runs after completion even if the fragment is gone (the screen turned or
                // closed); its result is then dropped with the old screen.
                if (!isAdded()) {
                    return;
                }
                progressDialog.dismiss();
                // Only an OK status replaces compressedPath and the preview; on failure the
                // previous avatar stays. The resize status then picks the toast: too small,
                // unreadable source, or a general size message for anything else.
                if (resizeTask.getStatus().equals(ServerRequest.Status.OK)) {
                    compressedPath = resizeTask.getCompressedPath();
                    avatarView.setImageBitmap(resizeTask.getResizedBitmap());
                    ((TextView) getView().findViewById(R.id.account_avatar_text_button)).setText(R.string.edit_avatar);
                } else {
                    String toastMessage;
                    switch (resizeTask.getResizeStatus()) {
                        case IMAGE_SIZE_TOO_SMALL:
                            toastMessage = getString(R.string.registration_avatar_error_photo_too_small);
                            break;
                        case CANT_OPEN_SOURCE_FILE:
                            toastMessage = getString(R.string.registration_avatar_error_unknow_format);
                            break;
                        default:
                            toastMessage = getString(R.string.registration_avatar_error_image_size);
                            break;
                    }
                    Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
                }
            }
        };
        asyncTask.execute();
    }

    private View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPhotoSourceChooser();
            Flurry.logRegistrationAddAvatar();
        }
    };

    private void showPhotoSourceChooser() {
        ProfileActionsDialog photoTypeDialog = ProfileActionsDialog.newInstance(R.string.mapp_choose_photo, null,
                ChoosePhotoActions.availableActions(AccountAvatarAndNameFragment.hasCamera(getActivity()), AccountAvatarAndNameFragment.hasFrontCamera(getActivity())
                ));
        // Targeting this fragment with PHOTO_REQUEST_CODE routes the dialog's choice to
        // onActivityResult. showAllowingStateLoss lets the dialog open even after the state has
        // been saved.
        photoTypeDialog.setTargetFragment(this, PHOTO_REQUEST_CODE);
        photoTypeDialog.showAllowingStateLoss(getFragmentManager(), SELECT_AVATAR_SOURCE_TAG);
    }

    @Override
    public void onCameraFileCreated(String imagePath) {
        selectedPath = imagePath;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SELECTED_PATH_KEY, selectedPath);
        outState.putString(COMPRESSED_PATH_KEY, compressedPath);
    }

    @Override
    protected void putExtrasInConfirmationIntent(Intent intent) {
        super.putExtrasInConfirmationIntent(intent);
        // The confirmation screen gets compressedPath under AVATAR_PATH_KEY. It stays null unless
        // a resize succeeded here or the path was restored from saved state.
        intent.putExtra(AVATAR_PATH_KEY, compressedPath);
    }

    private static class AvatarResizeTask extends AvatarResizeCommand {
        private Bitmap resizedBitmap;
        private final int targetSize;

        public AvatarResizeTask(ChangeAvatarCommand.AvatarCommandParams params, Context context, int size) {
            super(params, context);
            targetSize = size;
        }

        @Override
        protected void onExecute() {
            // The parent command produces the compressed file first. The preview is decoded from
            // it as a targetSize square only when a path exists; otherwise getResizedBitmap
            // returns null.
            super.onExecute();
            if (getCompressedPath() != null) {
                resizedBitmap = BitmapDecoder.decodeSampledBitmapFromFile(getCompressedPath(), targetSize, targetSize, null);
            }
        }

        public Bitmap getResizedBitmap() {
            return resizedBitmap;
        }
    }
}
