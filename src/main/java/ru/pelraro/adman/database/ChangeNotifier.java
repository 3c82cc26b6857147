package ru.pelraro.adman.database;

import android.content.Context;

/**
 * The sections-with-banners loader that DatabaseHelper tells of each change (onContentChanged),
 * so the list shown reloads.
 */
public class ChangeNotifier extends SectionsWithBannersQuery {
    /**
     * Adds nothing to SectionsWithBannersQuery; it only gives DatabaseHelper a type to notify.
     */
    public ChangeNotifier(Context context, DatabaseHelper db) {
        super(context, db);
    }
}
