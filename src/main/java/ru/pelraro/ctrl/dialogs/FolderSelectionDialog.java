/*
 * Lets the user pick a destination folder for a set of messages and starts the move. During
 * onCreateDialog the adapter is built inside an accessibility action and then backs the alert's
 * list, and tapping a row calls onFolderSelected. Picking folder 950 opens MarkSpamConfirmDialog.
 * Any other folder opens MoveMailProgressDialog and tells the target fragment which folder was
 * chosen. On both paths, an optional move event stored in the arguments gets its target folder and
 * is tracked.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

import ru.pelraro.fragments.adapter.FolderSelectionAdapter;
import ru.pelraro.fragments.adapter.MailFoldersAdapter;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.util.Flurry;

public class FolderSelectionDialog extends BaseMailDialog {

    /**
     * Request code given to MarkSpamConfirmDialog on the spam path; the move path uses
     * DialogArgumentKeys.REQUEST_CODE_MOVE instead.
     */
    public static final int REQUEST_CODE = 16323;
    public static final String TAG_FOLDER_SELECTION = "FOLDER_SELECTION_DIALOG";
    /**
     * Intent extra key that carries the chosen folder id to the target fragment in notifyTarget.
     */
    public static String EXTRA_FOLDER_ID = "extra_folder_id";

    /**
     * Assigned inside the action in onCreateDialog and read right after access returns, so the
     * builder gets whatever value the field holds at that point.
     */
    MailFoldersAdapter adapter;

    public static FolderSelectionDialog newInstance(int title, long currentFolderId, String... mailIds) {
        FolderSelectionDialog dialog = new FolderSelectionDialog();
        dialog.setArguments(createArguments(title, currentFolderId, mailIds));
        return dialog;
    }

    /**
     * Same as newInstance, plus a move event stored under "flurry". Its source folder is set to
     * currentFolderId before it is saved.
     */
    public static FolderSelectionDialog newInstanceWithEvent(Flurry.QuickActionMoveEvent moveEvent,
                                                            int title, long currentFolderId, String... mailIds) {
        FolderSelectionDialog dialog = newInstance(title, currentFolderId, mailIds);
        Bundle arguments = dialog.getArguments();
        if (moveEvent != null) {
            moveEvent.setSourceFolderId(currentFolderId);
        }
        // A null event is stored too; reportMoveEvent then finds null and tracks nothing.
        arguments.putSerializable("flurry", moveEvent);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AccessibilityAction action = new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder delegate) throws AccessibilityException {
                adapter = createAdapter();
            }
        };
        getAccessor().access(action);

        // The builder uses a theme wrapper around the activity, so the folder list is styled with
        // FoldersAlertDialogStyle.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getSupportActivity(), R.style.FoldersAlertDialogStyle));
        // The title is the resource id saved by createArguments under "title".
        builder.setTitle(getArguments().getInt("title")).setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onFolderSelected(adapter, which);
            }
        });
        return builder.create();
    }

    protected MailFoldersAdapter createAdapter() throws AccessibilityException {
        return new FolderSelectionAdapter(getActivity(), (AccessibilityErrorDelegate) getActivity(), getTargetFolderIds());
    }

    protected void onFolderSelected(MailFoldersAdapter adapter, int which) {
        // The id is taken from the tapped row. For example, a tap on a row whose folder id is 950
        // takes the first branch.
        final long targetFolderId = adapter.getFolder(which).getId();
        // the spam folder goes through the mark-as-spam confirmation instead of a plain move
        if (targetFolderId == 950L) {
            MarkSpamConfirmDialog dialog =
                    MarkSpamConfirmDialog.newInstance(getArguments().getStringArray("mailIds"));
            dialog.setTargetFragment(getTargetFragment(), REQUEST_CODE);
            dialog.showAllowingStateLoss(getFragmentManager(), "MarkSpam");
        } else {
            final DialogFragment dialog = MoveMailProgressDialog.newInstance(this.adapter.getFolder(which).getId(),
                    getArguments().getStringArray("mailIds"));
            // The move dialog reports under REQUEST_CODE_MOVE, while the spam branch above uses
            // this class's REQUEST_CODE.
            dialog.setTargetFragment(getTargetFragment(), DialogArgumentKeys.REQUEST_CODE_MOVE);
            dialog.showAllowingStateLoss(getFragmentManager(), "MoveCompleteDialog");
            // Only the move branch calls notifyTarget; the spam branch does not.
            notifyTarget(targetFolderId);
        }
        // Runs on both branches, so a tracked event records the chosen folder even when it is 950.
        reportMoveEvent(targetFolderId);
    }

    /**
     * Builds the folder ids passed to FolderSelectionAdapter. For example, a current folder of
     * 500000 gives [500000, 950], while a current folder of 7 gives [7].
     */
    protected List<Long> getTargetFolderIds() {
        List<Long> ids = new ArrayList<Long>();
        final long currentFolderId = getArguments().getLong("currentFolderId");
        ids.add(currentFolderId);

        // for these two folders the spam folder is added to the list as well
        if (currentFolderId == 500001L || currentFolderId == 500000L) {
            ids.add(950L);
        }
        return ids;
    }

    private void notifyTarget(long folderId) {
        // The result is sent only when there is a target fragment and this fragment is shown as a
        // dialog. It calls the target's onActivityResult directly with RESULT_OK and the folder id
        // in EXTRA_FOLDER_ID.
        if (getTargetFragment() != null && getShowsDialog()) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_FOLDER_ID, folderId);
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
    }

    private void reportMoveEvent(long targetFolderId) {
        // The event may be missing or null when the dialog was made with newInstance, which is why
        // it is null-checked.
        Flurry.QuickActionMoveEvent moveEvent = (Flurry.QuickActionMoveEvent) getArguments().getSerializable("flurry");
        if (moveEvent != null) {
            moveEvent.setTargetFolderId(targetFolderId);
            moveEvent.track();
        }
    }

    /**
     * These keys are read back in three places: "title" in onCreateDialog, "mailIds" in
     * onFolderSelected, and "currentFolderId" in getTargetFolderIds.
     */
    protected static Bundle createArguments(int title, long currentFolderId, String... mailIds) {
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putStringArray("mailIds", mailIds);
        args.putLong("currentFolderId", currentFolderId);
        return args;
    }
}
