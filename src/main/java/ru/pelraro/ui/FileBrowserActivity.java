/*
 * Behaves as the external file browser, except on API level 18, where
 * SettingsActivity.applyOverlay is applied to the content view once creation has completed.
 */
package ru.pelraro.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import ru.pelraro.cloud.filemanager.browsers.ExternalFileBrowserActivity;
import ru.pelraro.fragments.settings.SettingsActivity;

public class FileBrowserActivity extends ExternalFileBrowserActivity {

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT == 18) {
            View contentView = findViewById(android.R.id.content);
            SettingsActivity.applyOverlay(this, contentView);
        }
    }
}
