/*
 * Prompts for the password of a protected mail folder and routes the outcome to the host activity.
 * onAttach requires the activity to implement both AccessibilityErrorDelegate and
 * FolderPasswordListener, and takes the AccessCallBack from the listener at that moment. A
 * non-empty password opens a FolderLoginProgressDialog with the folder and password. An empty one
 * shows a hint and reports access denied. Cancelling reports the cancellation, and in both failure
 * cases the host is told the dialog was dismissed.
 */
package ru.pelraro.ui;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;

import com.my.mail.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.Toast;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

@Log.LogConfig(level = Log.Level.D, tag = "FolderPasswordDialog")
public class FolderPasswordDialog extends ru.pelraro.ctrl.dialogs.FolderPasswordDialog implements View.OnFocusChangeListener {

    private static final Log LOG = Log.forClass(FolderPasswordDialog.class);
    private MailBoxFolder folder;
    private AccessibilityErrorDelegate errorDelegate;
    private FolderPasswordListener listener;
    private AccessCallBack accessCallBack;

    public static FolderPasswordDialog newInstance(MailBoxFolder folder) {
        FolderPasswordDialog fragment = new FolderPasswordDialog();
        fragment.setArguments(createArguments(folder));
        return fragment;
    }

    protected static Bundle createArguments(MailBoxFolder folder) {
        // getTitleText reads the title resource back under the "title" key and formats it with the
        // folder name.
        Bundle args = createArguments(R.string.dlg_folder_password_title, 0);
        args.putSerializable("folderName", folder);
        return args;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement both interfaces.
        this.errorDelegate = (AccessibilityErrorDelegate) activity;
        this.listener = (FolderPasswordListener) activity;
        accessCallBack = listener.getAccessCallBack();
        folder = (MailBoxFolder) getArguments().getSerializable("folderName");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog restored after recreation is dismissed at once instead of being shown again.
        if(savedInstanceState != null){
            dismissAllowingStateLoss();
        }
    }

    @Override
    public CharSequence getTitleText() {
        return getString(getArguments().getInt("title"), folder.getName(getSupportActivity()));
    }

    @Override
    protected View createContentView(LayoutInflater inflater) {
        View contentView = super.createContentView(inflater);
        getPasswordField().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return contentView;
    }

    @Override
    protected void onPositive() {
        super.onPositive();
        String password = getPasswordField().getText().toString();
        // An empty password counts as a failed attempt: the host is told the dialog closed and
        // access to the folder was denied.
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(getSupportActivity(), getString(R.string.mailbox_folder_need_input_password), Toast.LENGTH_LONG).show();
            listener.onPasswordDialogDismissed();
            errorDelegate.onFolderAccessDenied(folder, accessCallBack);
        } else {
            FolderLoginProgressDialog progressDialog = FolderLoginProgressDialog.newInstance(folder, password);
            progressDialog.showAllowingStateLoss(getFragmentManager(), "FolderLoginProgress");
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // If the callback returns true from onCancelled, it has handled the cancel itself.
        // Otherwise, or when there is no callback, the host's folder-cancel handling runs.
        if(accessCallBack != null){
            if(!accessCallBack.onCancelled()){
                listener.onFolderAccessCancelled(folder);
            }
        }else{
            listener.onFolderAccessCancelled(folder);
        }
        listener.onPasswordDialogDismissed();
    }
}
