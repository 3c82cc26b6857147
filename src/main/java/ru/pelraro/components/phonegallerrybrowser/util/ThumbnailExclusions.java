package ru.pelraro.components.phonegallerrybrowser.util;

import android.os.Environment;

/**
 * Lower-case path prefixes whose images get no folder of their own: apps' private data and the
 * system thumbnail store.
 */
public class ThumbnailExclusions {

    public static String[] getExcludedPrefixes() {
        // Lower-cased so matches ignore case; the storage root is read again on each call.
        final String root = Environment.getExternalStorageDirectory().getAbsolutePath().toLowerCase();
        // The trailing slashes keep sibling folders that only share the start of a name from
        // matching.
        return new String[]{root + "/android/data/", root + "/dcim/.thumbnails/"};
    }
}
