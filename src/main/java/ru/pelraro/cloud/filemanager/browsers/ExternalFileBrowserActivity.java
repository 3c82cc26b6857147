/*
 * Lets the user pick files or a single folder from device storage. The first screen is a
 * FileBrowserFragment for a null folder. navigateTo pushes one fragment per folder onto the back
 * stack, so Back returns to the previous folder. Fragments report checked items through
 * setSelected and their folder through setAttachFolder, and these share one selection and one
 * current folder. The OK menu item returns either the folder or the selected paths.
 */
package ru.pelraro.cloud.filemanager.browsers;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.holoeverywhere.app.Activity;

/**
 * Picks files on the device storage (result: "EXT_FILE_SET", the paths) or, with the
 * "extra_only_folder" extra, a folder (result: "EXT_FOLDER_FOR_SAVE", the folder shown when done).
 * Each folder is a FileBrowserFragment on the back stack.
 */
public class ExternalFileBrowserActivity extends Activity implements FileBrowserHost<String>, BrowserSelectionState<String> {

    /**
     * Shared by all folder fragments; it drops duplicates and keeps the order of selection, which
     * becomes the order of EXT_FILE_SET.
     */
    private final LinkedHashSet<String> selectedItems = new LinkedHashSet<String>();
    private String currentFolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragments itself, so adding one again
        // would stack a second browser.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, FileBrowserFragment.newInstance(null)).commit();
        }
    }

    @Override
    public void navigateTo(String folder) {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, FileBrowserFragment.newInstance(folder))
                .addToBackStack(null).commit();
    }

    @Override
    public ArrayList<String> getSelectedItems() {
        // Returns a copy, so changes to the list do not touch the selection.
        return new ArrayList<String>(selectedItems);
    }

    @Override
    public boolean isFolderOnly() {
        return getIntent().getBooleanExtra("extra_only_folder", false);
    }

    @Override
    public boolean isSelected(String item) {
        return selectedItems.contains(item);
    }

    @Override
    public void setSelected(String item, boolean selected) {
        if (selected) {
            selectedItems.add(item);
        } else {
            selectedItems.remove(item);
        }
    }

    @Override
    public void setAttachFolder(String folder) {
        // The last fragment to report its folder sets both the title and the folder that OK
        // returns.
        currentFolder = folder;
        setTitle(folder);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource id doubles as the menu item id that onOptionsItemSelected checks.
        menu.add(Menu.NONE, R.string.ok, Menu.NONE, R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.string.ok) {
            return super.onOptionsItemSelected(item);
        }
        final Intent result = new Intent();
        if (isFolderOnly()) {
            // If no fragment has reported a folder yet, this puts null.
            result.putExtra("EXT_FOLDER_FOR_SAVE", currentFolder);
        } else {
            result.putStringArrayListExtra("EXT_FILE_SET", getSelectedItems());
        }
        setResult(RESULT_OK, result);
        finish();
        return true;
    }
}
