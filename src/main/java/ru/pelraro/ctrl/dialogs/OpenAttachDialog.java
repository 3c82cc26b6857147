/*
 * Builds an action-list dialog that offers save, save-as and open for one attachment. newInstance
 * sets the attachment on every action and hands all three constants, titled select_action, to
 * ActionListDialog's arguments.
 */
package ru.pelraro.ctrl.dialogs;

import android.content.Context;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.mailbox.attachments.Attach;

public class OpenAttachDialog extends ActionListDialog {

    public final static String TAG = "OpenAttachDialog";

    public static enum AttachActions implements ActionItem{
        SAVE_ATTACH(R.string.save),
        SAVE_AS_ATTACH(R.string.save_as),
        OPEN_ATTACH(R.string.open
        )
        ;

        private int titleRes;
        /**
         * Enum constants exist once per process, so this field is shared: each createActions call
         * overwrites the attachment for every holder of these constants.
         */
        private Attach attach;

        private AttachActions(int title) {
            titleRes = title;
        }

        @Override
        public String getLabel(Context context) {
            return context.getResources().getString(titleRes);
        }

        @Override
        public String getTagValue(Context context) {
            return null;
        }

        public Attach getAttach() {
            return attach;
	}

        public void setAttach(Attach attach) {
            this.attach = attach;
	}
    }

    private static AttachActions[] createActions(Attach attach) {
        AttachActions[] actions = AttachActions.values();
        for (AttachActions actionse : actions) {
            actionse.setAttach(attach);
        }
        return actions;
    }

    public static ActionListDialog newInstance(Attach attach) {
        OpenAttachDialog openAttachDialog = new OpenAttachDialog();
        Bundle arguments = createArguments(R.string.select_action, createActions(attach));
        openAttachDialog.setArguments(arguments);
        return openAttachDialog;
    }
}
