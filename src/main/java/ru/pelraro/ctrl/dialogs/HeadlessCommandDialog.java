/*
 * Base for command dialogs that run their operation without showing any window.
 * setShowsDialog(false) is applied in onCreate after the base setup.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

abstract class HeadlessCommandDialog extends BaseCommandCompleteDialog {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowsDialog(false);
    }
}
