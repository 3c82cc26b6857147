/*
 * Loads sections joined to their banners by section_title; the inner join gives one row per banner
 * and omits sections without banners.
 */
package ru.pelraro.adman.database;

import android.content.Context;

public class SectionsWithBannersQuery extends CursorDatabaseLoader<DatabaseHelper> {
    public SectionsWithBannersQuery(Context context, DatabaseHelper db) {
        super(context, db, "select * from table_sections inner join table_banners on table_sections.section_title = table_banners.section_title", null);
    }
}
