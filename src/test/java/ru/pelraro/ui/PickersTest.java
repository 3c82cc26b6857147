/*
 * Drives the file browser and the media gallery pickers under Robolectric and checks the result
 * intents they hand back. The file test puts a folder and an empty file on external storage, then
 * runs the browser once in file mode and once in folder mode, tapping a row and confirming with
 * the OK menu item. The gallery test registers Media as the MediaStore provider, so the gallery
 * sees one bucket of two images. Each start or tap is followed by idle(), because loaders and
 * thumbnail tasks post their results from other threads.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.AbsListView;

import com.my.mail.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import ru.pelraro.QueryProvider;
import ru.pelraro.components.phonegallerrybrowser.GalleryBrowserFoldersFragment.MediaFolderData;
import ru.pelraro.mediabrowser.MediaBrowserActivity;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    @Test
    public void fileBrowserReturnsTheChosenFileAndTheSaveAsFolder() throws Exception {
        // The folder and the file both sit at the storage root, so both appear in the browser's
        // first listing.
        File dir = new File(Environment.getExternalStorageDirectory(), "Docs");
        dir.mkdirs();
        File file = new File(Environment.getExternalStorageDirectory(), "a.txt");
        // Opening and closing the stream creates an empty file.
        new FileOutputStream(file).close();

        // With false, files may be chosen, and OK returns their absolute paths as a list under
        // EXT_FILE_SET.
        FileBrowserActivity browser = start(FileBrowserActivity.class, false);
        click(browser, file);
        browser.onOptionsItemSelected(new RoboMenuItem(R.string.ok));
        assertEquals(Collections.singletonList(file.getAbsolutePath()),
                result(browser).getStringArrayListExtra("EXT_FILE_SET"));

        // With true, the browser picks a folder, and OK returns the tapped folder under
        // EXT_FOLDER_FOR_SAVE.
        FileBrowserActivity saveAs = start(FileBrowserActivity.class, true);
        click(saveAs, dir);
        saveAs.onOptionsItemSelected(new RoboMenuItem(R.string.ok));
        assertEquals(dir.getAbsolutePath(), result(saveAs).getStringExtra("EXT_FOLDER_FOR_SAVE"));
    }

    @Test
    public void galleryListsTheImageFolderAndReturnsTheChosenImage() throws Exception {
        // Gallery queries to the MediaStore authority now reach Media.query below.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        MediaBrowserActivity gallery = start(MediaBrowserActivity.class, false);
        AbsListView folders = gallery.findViewById(R.id.folders_grid);
        // Both rows share bucket_id 7 and the name Camera, so they form the single folder at
        // position 0.
        assertEquals("Camera", ((MediaFolderData) folders.getItemAtPosition(0)).name);
        folders.performItemClick(null, 0, 0);
        idle();
        AbsListView images = gallery.findViewById(R.id.grid);
        assertEquals(2, images.getCount());
        // The test expects position 1 to hold img1, the row with the smaller date_modified.
        images.performItemClick(null, 1, 1);
        gallery.findViewById(R.id.done_button).performClick();
        // The gallery returns a serializable HashSet, whereas the file browser returns a string
        // list.
        assertEquals(new HashSet<>(Collections.singleton("/sdcard/DCIM/img1.jpg")),
                result(gallery).getSerializableExtra("EXT_FILE_SET"));
    }

    private static <T extends Activity> T start(Class<T> type, boolean onlyFolder) throws Exception {
        // setup() takes the activity through create, start and resume; the gallery gets
        // extra_only_folder as well, always false here.
        T activity = Robolectric.buildActivity(type, new Intent().putExtra("extra_only_folder", onlyFolder)).setup().get();
        idle();
        return activity;
    }

    /**
     * Compares each adapter item with File.equals, so the list must hold File objects; if nothing
     * matches, no tap happens and the later assertion fails.
     */
    private static void click(Activity activity, File item) throws InterruptedException {
        AbsListView view = activity.findViewById(R.id.fileList);
        for (int i = 0; i < view.getCount(); i++) {
            if (item.equals(view.getItemAtPosition(i))) {
                view.performItemClick(null, i, i);
            }
        }
        idle();
    }

    /** Idles the main looper while the loaders and thumbnail tasks run on their threads. */
    private static void idle() throws InterruptedException {
        // Runs 50 rounds of 50 ms, about 2.5 s: the sleep lets worker threads post their results,
        // and idle() runs what they posted.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Intent result(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // A picker that finished without RESULT_OK fails here, before its intent is read.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent();
    }

    public static class Media extends QueryProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns are the caller's projection; RowBuilder.add(column, value)
            // skips any column the projection lacks.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only URIs whose path contains "images" get the two rows; any other query gets an
            // empty cursor with the asked-for columns.
            for (int i = 1; uri.getPath().contains("images") && i <= 2; i++) {
                cursor.newRow().add("_id", i).add("bucket_id", 7).add("bucket_display_name", "Camera")
                        .add("_data", "/sdcard/DCIM/img" + i + ".jpg").add("date_modified", i);
            }
            return cursor;
        }
    }
}
