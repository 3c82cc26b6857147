/*
 * Hosts the gallery browser: it opens on a folder grid, swaps in a media grid when a folder is
 * picked, and returns the chosen file paths to the caller. GalleryParams from the launching Intent
 * are forwarded to both fragments. The action bar uses a custom title view taken from the theme,
 * and setTitle writes into it once it exists. Selection lives in the inherited selectedItems,
 * which supplies the count, the summed file size and the returned path set.
 */
package ru.pelraro.components.phonegallerrybrowser;

import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import com.my.mail.R;

import java.io.File;
import java.util.HashSet;

import org.holoeverywhere.LayoutInflater;

import ru.pelraro.components.phonegallerrybrowser.cache.BitmapCache;
import ru.pelraro.components.phonegallerrybrowser.base.BaseBrowser;
import ru.pelraro.components.phonegallerrybrowser.base.MediaObjectBaseInfo;

public abstract class GalleryBrowserActivity
        extends BaseBrowser<GalleryBrowserFoldersFragment.MediaFolderData, GalleryBrowserActivity.MediaObjectInfo> {

    /**
     * Identity is the id alone, so two entries with the same id are equal even if path, date or
     * selection flag differ.
     */
    public static class MediaObjectInfo extends MediaObjectBaseInfo {
        private static final long serialVersionUID = -5286703689105948079L;
        public final String filePath;
        public final long dateModified;

        public MediaObjectInfo(long id, String filePath, long dateModified, boolean selected) {
            super(selected, id);
            this.filePath = filePath;
            this.dateModified = dateModified;
        }

        @Override
        public int hashCode() {
            // Narrows the long id to int; ids differing only in the high 32 bits share a hash but
            // remain unequal through equals.
            return (int) id;
        }

        @Override
        public boolean equals(Object o) {
            return this == o || (o != null && o instanceof MediaObjectInfo &&
                    id == ((MediaObjectInfo) o).id);
        }
    }

    private int customViewLayout;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede the custom view inflation below, which uses customViewLayout.
        readThemeAttributes();
        setContentView(R.layout.activity_gallery_grid);
        // The folder fragment is added only on a fresh start; after recreation the fragment
        // manager restores the existing fragments.
        if (savedInstanceState == null) {
            BaseGridFragment.GalleryParams params = null;
            if (getIntent().getSerializableExtra(BaseGridFragment.EXTRA_GALLERY_PARAMS) != null) {
                params = (BaseGridFragment.GalleryParams) getIntent().getSerializableExtra(
                        BaseGridFragment.EXTRA_GALLERY_PARAMS);
            }

            // params may be null when the caller supplied no extra.
            GalleryBrowserFoldersFragment defGrid = GalleryBrowserFoldersFragment.newInstance(params);

            FragmentTransaction ut = getSupportFragmentManager().beginTransaction();
            ut.add(R.id.container, defGrid);
            ut.commit();
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        View customView = LayoutInflater.from(this)
                .inflate(customViewLayout, null);
        titleView = (TextView) customView.findViewById(R.id.title);
        actionBar.setCustomView(customView);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getSupportFragmentManager();
                // With nothing on the back stack (the folder grid is showing) the activity closes;
                // otherwise it returns from a media grid to the folders.
                if (fm.getBackStackEntryCount() == 0) {
                    finish();
                } else {
                    fm.popBackStack();
                }
            }
        });
        findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                // Paths go into a set, so duplicate paths collapse, and the result carries them
                // under "EXT_FILE_SET" with RESULT_OK.
                HashSet<String> values = new HashSet<String>(selectedItems.size());
                for (MediaObjectInfo info : selectedItems) {
                    values.add(info.filePath);
                }
                result.putExtra("EXT_FILE_SET", values);
                setResult(RESULT_OK, result);
                finish();
            }
        });

    }


    public int getSelectedCount() {
        return selectedItems.size();
    }

    public long getTotalSize() {
        long totalSize = 0;
        for (MediaObjectInfo info : selectedItems) {
            // File.length returns 0 for a file that does not exist, so missing files add nothing
            // to the total.
            totalSize += new File(info.filePath).length();
        }
        return totalSize;
    }

    private void readThemeAttributes() {
        TypedArray ta = null;
        try {
            Resources.Theme theme = getTheme();
            ta = theme.obtainStyledAttributes(null,
                    R.styleable.GalleryTheme, 0, 0);
            // Index 0 of GalleryTheme selects the action bar title layout, with
            // actionbar_gallery_title used when the theme does not set it.
            customViewLayout = ta.getResourceId(0,
                    R.layout.actionbar_gallery_title);
        } finally {
            if (ta != null) {
                ta.recycle();
            }
        }
    }

    @Override
    public void onFolderSelected(GalleryBrowserFoldersFragment.MediaFolderData data) {
        // Each picked folder gets a new media fragment with a cache from createGridAdapter.
        GalleryMediaFragment mediaFragment = new GalleryMediaFragment();
        mediaFragment.setFolder(data);
        mediaFragment.setThumbnailCache(createGridAdapter());

        // Arguments are set only when the launching Intent carried params; otherwise the fragment
        // gets none.
        if (getIntent().getSerializableExtra(BaseGridFragment.EXTRA_GALLERY_PARAMS) != null) {
            final BaseGridFragment.GalleryParams params = (BaseGridFragment.GalleryParams) getIntent().getSerializableExtra(
                    BaseGridFragment.EXTRA_GALLERY_PARAMS);
            Bundle arguments = new Bundle(1);
            arguments.putSerializable(BaseGridFragment.EXTRA_GALLERY_PARAMS, params);
            mediaFragment.setArguments(arguments);
        }

        FragmentTransaction ut = getSupportFragmentManager().beginTransaction();
        ut.replace(R.id.container, mediaFragment);
        // Adding to the back stack lets the back button pop back to the folder grid instead of
        // finishing.
        ut.addToBackStack(null);
        ut.commit();
    }

    @Override
    public void setTitle(CharSequence value) {
        // Calls before the custom title view is inflated in onCreate fall back to the default
        // activity title.
        if (titleView == null) {
            super.setTitle(value);
        } else {
            titleView.setText(value);
        }
    }

    /**
     * Supplies the cache handed to each folder's media fragment.
     */
    protected abstract BitmapCache createGridAdapter();
}
