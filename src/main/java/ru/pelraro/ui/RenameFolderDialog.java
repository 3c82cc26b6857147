/*
 * Lets the user type a new name for a mail folder, reusing the password dialog's text field as a
 * plain single-line name field. The folder and a copy of the folder list come in through the
 * arguments and are read in onAttach. On submit the name is checked for being empty, for being
 * unchanged, and for a case-insensitive clash with the listed folders. Only a new, free name is
 * written into the folder object and passed to a RenameFolderProgress dialog, which reports to the
 * target fragment. onCreateDialog builds its own AlertDialog so the positive button can keep the
 * dialog open on invalid input.
 */
package ru.pelraro.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.widget.Toast;

import ru.pelraro.ctrl.dialogs.RenameFolderProgress;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.util.Dialogs;

public class RenameFolderDialog extends ru.pelraro.ctrl.dialogs.FolderPasswordDialog {

    public static final String ARG_FOLDER = "folder";
    public static final String ARG_EXISTING_FOLDERS = "existFolders";

    public static final int REQUEST_CODE_RENAME = 35;
    public static final String TAG_RENAME_FOLDER = "rename_folder_dialog";
    /**
     * Enforced by a LengthFilter on the field, so input stops at this length instead of being
     * rejected later.
     */
    public static final int MAX_FOLDER_NAME_LENGTH = 30;

    private MailBoxFolder folder;
    /**
     * Folders the new name must not match by name, ignoring case.
     */
    private ArrayList<MailBoxFolder> existingFolders;

    public static RenameFolderDialog newInstance(MailBoxFolder parentFolder, List<MailBoxFolder> existingFolders) {
        RenameFolderDialog fragment = new RenameFolderDialog();
        fragment.setArguments(createArguments(parentFolder, existingFolders));
        return fragment;
    }

    protected static Bundle createArguments(MailBoxFolder parentFolder, List<MailBoxFolder> existingFolders) {
        Bundle args = createArguments(R.string.edit_folder, 0);
        // Without a folder the bundle holds only the title, and the folder list passed in is not
        // stored either.
        if(parentFolder != null){
            args.putSerializable(ARG_FOLDER, parentFolder);
            // Copied into an ArrayList because putSerializable needs a Serializable, which an
            // arbitrary List need not be.
            args.putSerializable(ARG_EXISTING_FOLDERS, new ArrayList<MailBoxFolder>(existingFolders));
        }
        return args;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        folder = (MailBoxFolder) getArguments().getSerializable(ARG_FOLDER);
        existingFolders = (ArrayList<MailBoxFolder>) getArguments().getSerializable(ARG_EXISTING_FOLDERS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null){
            dismissAllowingStateLoss();
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater) {
        View contentView = super.createContentView(inflater);
        getPasswordField().setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_FOLDER_NAME_LENGTH)});
        getPasswordField().setSingleLine(true);

        // The field starts with the current name and the cursor at its end, so the user edits the
        // name in place.
        if (folder != null) {
            String text = folder.getName(getActivity());
            getPasswordField().setText(text);
            getPasswordField().setSelection(text.length());
        }
        return contentView;
    }

    @Override
    protected void onPositive() {
        String newName = getPasswordField().getText().toString();
        // Empty input only shows a toast; the dialog stays open because the replaced
        // positive-button listener does not dismiss.
        if(TextUtils.isEmpty(newName)){
            Toast.makeText(getSupportActivity(), R.string.folder_need_input_name, Toast.LENGTH_LONG).show();
        } else {
            // An unchanged name, compared case-sensitively, just closes the dialog without sending
            // a rename request.
            if(folder.getName().equals(newName)){
                dismiss();
            } else {
                if (!isNameTaken(newName)) {
                    // The folder object is renamed before the progress dialog is created, so the
                    // progress dialog receives the new name: renaming "Work" to "Projects" passes
                    // a folder named "Projects".
                    dismiss();
                    folder.setName(newName);
                    RenameFolderProgress progressDialog = RenameFolderProgress.newInstance(folder);
                    // REQUEST_CODE_RENAME replaces this dialog's own request code for the result
                    // the target fragment receives.
                    progressDialog.setTargetFragment(getTargetFragment(), REQUEST_CODE_RENAME);
                    progressDialog.showAllowingStateLoss(getFragmentManager(), TAG_RENAME_FOLDER);
                } else {
                    Toast.makeText(getSupportActivity(), getString(R.string.folder_name_conflict, newName), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    protected boolean isNameTaken(String newName) {
        // Linear scan: "inbox" counts as taken when a folder named "Inbox" is listed.
        for (MailBoxFolder folder : existingFolders) {
            if (folder.getName().equalsIgnoreCase(newName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getSupportActivity();
        // The content is inflated with a themed context so the field matches the alert theme. The
        // cast below requires createAlertThemeContext to return a ContextThemeWrapperPlus.
        Context context = Dialogs.createAlertThemeContext(activity);
        View contentView = createContentView(LayoutInflater.from(context));

        final org.holoeverywhere.app.AlertDialog.Builder builder = new org.holoeverywhere.app.AlertDialog.Builder(activity,
                ((org.holoeverywhere.app.ContextThemeWrapperPlus) context).getThemeResource());
        builder.setTitle(getTitleText());
        builder
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {
                                           onPositive();
                                       }
                                   }
                )
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {
                                           onCancelled();
                                       }
                                   }
                )
                .setCancelable(true)
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                RenameFolderDialog.this.onCancel(dialog);
                            }
                        }
                )
                .setView(contentView);
        return attachSubmitListener(builder.create());
    }

    // Replaces the positive button's default handler so the dialog stays open on invalid input.
    private org.holoeverywhere.app.AlertDialog attachSubmitListener(final org.holoeverywhere.app.AlertDialog dialog) {
        // AlertDialog creates its buttons only when it is shown, so the listener is swapped in
        // onShow. The new listener calls onPositive without dismissing, which leaves each branch
        // of onPositive to decide whether the dialog closes.
        dialog.setOnShowListener(
                new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface iface) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        onPositive();
                                    }
                                }
                        );
                    }
                }
        );
        return dialog;
    }
}
