/*
 * Stores ad sections, their banners and statistic records in a local SQLite database, and rebuilds
 * Section and Banner objects from it. Sections and banners sit in two tables linked by the section
 * title column; reads go through an inner join, so a banner comes back only while its section row
 * exists. replaceSections is the main write path: it finds stored banners missing from the new
 * list, clears sections, deletes those banners, re-saves every section with its banners, then
 * tells the last ChangeNotifier handed out. Statistics live in a separate table keyed by an
 * autoincrement id, and each record is updated in place or inserted.
 */
package ru.pelraro.adman.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.adman.entities.Banner;
import ru.pelraro.adman.entities.Section;
import ru.pelraro.adman.entities.TimedItem;

/**
 * Many column names do not describe what is stored in them. The write methods pair each column
 * with a Section or Banner getter, and the read-back methods must use the same pairing, so a
 * change on one side must be made on the other as well.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String TAG = "AdmanDataBaseHelper";

    private static final String DATABASE_NAME = "adman.db";

    public static final String COLUMN_SECTION_TITLE = "section_title";
    public static final String TABLE_SECTIONS = "table_sections";
    public static final String TABLE_BANNERS = "table_banners";
    public static final String TABLE_STATISTIC = "table_statistic";

    public static final String COLUMN_HAS_NOTIFICATION = "hasNotification";
    public static final String COLUMN_ICON = "icon";
    public static final String COLUMN_ICON_HD = "icon_hd";
    public static final String COLUMN_BUBBLE_ICON = "bubble_icon";
    public static final String COLUMN_BUBBLE_ICON_HD = "bubble_icon_hd";

    public static final String COLUMN_IS_SUBITEM = "is_subitem";
    public static final String COLUMN_TIMEOUT = "timeout";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_STATUS_ICON = "status_icon";
    public static final String COLUMN_STATUS_ICON_HD = "status_icon_hd";
    public static final String COLUMN_STATUS_TIP = "status_tip";
    public static final String COLUMN_BANNER_HAS_NOTIFICATION = "banner_has_notification";
    public static final String COLUMN_LABEL_TYPE = "label_type";
    public static final String COLUMN_BANNER_ID = "banner_id";
    public static final String COLUMN_MRGS_ID = "mrgs_id";
    public static final String COLUMN_BANNER_TITLE = "banner_title";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_BANNER_ICON = "banner_icon";
    public static final String COLUMN_BANNER_ICON_HD = "banner_icon_hd";
    public static final String COLUMN_BUBBLE_ID = "bubble_id";
    public static final String COLUMN_URL_SCHEME = "url_scheme";
    public static final String COLUMN_BUNDLE_ID = "bundle_id";
    public static final String COLUMN_EXTERN_ID = "extern_id";
    public static final String COLUMN_TRACKING_LINK = "tracking_link";
    public static final String COLUMN_IS_MAIN = "is_main";
    public static final String COLUMN_NEED_HIGHLIGHT = "need_highlight";
    public static final String COLUMN_NEED_HIGHLIGHT_CATEGORY = "need_highlight_category";
    public static final String COLUMN_IS_BANNER = "is_banner";
    public static final String COLUMN_REQUIRE_WIFI = "require_wifi";
    public static final String COLUMN_STATISTIC_ON_CLICK = "statistic_on_click";
    public static final String COLUMN_STATISTIC_PLAYBACK_STARTED = "statistic_playback_started";

    public static final String COLUMN_STATISTICS_ID = "statistics_id";
    public static final String COLUMN_STATISTICS_URL = "statistics_url";
    public static final String COLUMN_STATISTICS_TRY_TIME = "statistics_try_time";
    public static final String COLUMN_STATISTICS_TIME_STAMP = "statistics_time_stamp";

    /**
     * Any change to this number makes onUpgrade drop and recreate the tables on the next open,
     * discarding stored sections, banners and statistics.
     */
    private static final int DATABASE_VERSION = 28;

    /**
     * The title is the primary key, so inserting a second section with the same title fails.
     */
    private static final String SQL_CREATE_SECTIONS_TABLE = "create table "
            + TABLE_SECTIONS + "(" + COLUMN_SECTION_TITLE + " text primary key not null," + COLUMN_HAS_NOTIFICATION + " text not null,"
            + COLUMN_ICON + " text not null," + COLUMN_ICON_HD + " text not null,"
            + COLUMN_BUBBLE_ICON + " text not null,"+ COLUMN_BUBBLE_ICON_HD + " text not null"
            +");";

    /**
     * banner_id is the primary key, which is why upsertBanner checks for an existing row before
     * choosing between insert and update. Boolean flags are bound as 1 or 0 into text columns, so
     * they read back as the strings "1" and "0".
     */
    private static final String SQL_CREATE_BANNERS_TABLE = "create table "
            + TABLE_BANNERS + "(" + COLUMN_SECTION_TITLE + " text not null," + COLUMN_IS_SUBITEM + " text not null,"
            + COLUMN_TIMEOUT + " integer not null," + COLUMN_TYPE + " text not null,"
            + COLUMN_STATUS + " text ," + COLUMN_STATUS_ICON + " text ," + COLUMN_STATUS_ICON_HD + " text ,"
            + COLUMN_STATUS_TIP + " text ,"
            + COLUMN_BANNER_HAS_NOTIFICATION + " text not null," + COLUMN_LABEL_TYPE + " text ,"
            + COLUMN_BANNER_ID + " text primary key  not null,"
            + COLUMN_MRGS_ID + " text not null," + COLUMN_BANNER_TITLE + " text not null,"
            + COLUMN_DESCRIPTION + " text not null," + COLUMN_BANNER_ICON + " text not null,"
            + COLUMN_BANNER_ICON_HD + " text not null," + COLUMN_BUBBLE_ID + " text ,"
            + COLUMN_URL_SCHEME + " text ," + COLUMN_BUNDLE_ID + " text not null, " + COLUMN_EXTERN_ID + " text not null, "
            + COLUMN_TRACKING_LINK + " text not null,"
            + COLUMN_IS_MAIN + " text not null," + COLUMN_NEED_HIGHLIGHT + " text not null,"
            + COLUMN_NEED_HIGHLIGHT_CATEGORY + " text not null, "
            + COLUMN_IS_BANNER + " text not null," + COLUMN_REQUIRE_WIFI + " text not null,"
            + COLUMN_STATISTIC_ON_CLICK + " text ," + COLUMN_STATISTIC_PLAYBACK_STARTED + " text "
            +");";

    /**
     * SQLite assigns statistics_id on insert; try_time holds the item's count and time_stamp holds
     * its timestamp.
     */
    private static final String SQL_CREATE_STATISTIC_TABLE = "create table "
            + TABLE_STATISTIC + "(" + COLUMN_STATISTICS_ID + " integer primary key autoincrement, " + COLUMN_STATISTICS_URL + " text not null, "
            + COLUMN_STATISTICS_TRY_TIME + " integer not null, " + COLUMN_STATISTICS_TIME_STAMP + " integer not null "
            +");";

    /**
     * IF NOT EXISTS keeps this from failing when the locale table is already present, and
     * onUpgrade never drops it.
     */
    private static final String SQL_CREATE_METADATA_TABLE = "CREATE TABLE IF NOT EXISTS android_metadata (locale TEXT)";

    /**
     * Both tables have a section_title column, so each joined row carries it twice with equal
     * values, and readers look it up by name. Sections without banners, and banners whose section
     * row is gone, produce no rows.
     */
    public static final String SELECT_SECTIONS_WITH_BANNERS_QUERY = "select * from " + TABLE_SECTIONS
            + " inner join " + TABLE_BANNERS + " on " + TABLE_SECTIONS + "." + COLUMN_SECTION_TITLE
            + " = " + TABLE_BANNERS + "." + COLUMN_SECTION_TITLE;

    private static final String[] SECTION_COLUMNS = {
            COLUMN_SECTION_TITLE,
            COLUMN_HAS_NOTIFICATION,
            COLUMN_ICON,
            COLUMN_ICON_HD,
            COLUMN_BUBBLE_ICON,
            COLUMN_BUBBLE_ICON_HD};

    private static final String[] BANNER_COLUMNS = {COLUMN_SECTION_TITLE,
            COLUMN_IS_SUBITEM,
            COLUMN_TIMEOUT,
            COLUMN_TYPE,
            COLUMN_STATUS,
            COLUMN_STATUS_ICON,
            COLUMN_STATUS_ICON_HD,
            COLUMN_STATUS_TIP,
            COLUMN_BANNER_HAS_NOTIFICATION,
            COLUMN_LABEL_TYPE,
            COLUMN_BANNER_ID,
            COLUMN_MRGS_ID,
            COLUMN_BANNER_TITLE,
            COLUMN_DESCRIPTION,
            COLUMN_BANNER_ICON,
            COLUMN_BANNER_ICON_HD,
            COLUMN_BUBBLE_ID,
            COLUMN_URL_SCHEME,
            COLUMN_BUNDLE_ID,
            COLUMN_EXTERN_ID,
            COLUMN_TRACKING_LINK,
            COLUMN_IS_MAIN,
            COLUMN_NEED_HIGHLIGHT,
            COLUMN_NEED_HIGHLIGHT_CATEGORY,
            COLUMN_IS_BANNER,
            COLUMN_REQUIRE_WIFI,
            COLUMN_STATISTIC_ON_CLICK,
            COLUMN_STATISTIC_PLAYBACK_STARTED};

    /**
     * Values are read back by column name, so the order here does not matter.
     */
    private static final String[] STATISTIC_COLUMNS = {
            COLUMN_STATISTICS_ID,
            COLUMN_STATISTICS_TIME_STAMP,
            COLUMN_STATISTICS_URL,
            COLUMN_STATISTICS_TRY_TIME};

    /**
     * Only the notifier from the most recent getChangeNotifier call is kept and notified; access
     * is guarded by this helper's monitor.
     */
    private ChangeNotifier changeNotifier;

    /**
     * Opening or creating the file waits until the first getReadableDatabase or
     * getWritableDatabase call, which then runs onCreate or onUpgrade as needed.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs when the database file is first created, and again from onUpgrade after the tables are
     * dropped.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(SQL_CREATE_SECTIONS_TABLE);
        database.execSQL(SQL_CREATE_BANNERS_TABLE);
        database.execSQL(SQL_CREATE_STATISTIC_TABLE);
        database.execSQL(SQL_CREATE_METADATA_TABLE);
    }

    /**
     * Ignores both version numbers: any upgrade discards the three tables with their rows and
     * recreates them empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SECTIONS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BANNERS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_STATISTIC);
        onCreate(db);
    }

    /**
     * Inserts the section row, then upserts each banner: regular banners with the fallback flag
     * false, fallback banners with true. SQLiteDatabase.insert reports a failure such as a
     * duplicate title as -1 rather than throwing, and the banners are still written in that case;
     * the return value is the new row id or -1.
     */
    public long saveSection(Section section) {
        long insertId;
        ContentValues values = new ContentValues();

        values.put(COLUMN_SECTION_TITLE, section.getName());
        // Stored as 1 or 0 and compared with "1" when sectionFromCursor reads it back.
        values.put(COLUMN_HAS_NOTIFICATION, section.isEnabled());
        values.put(COLUMN_ICON, section.getColor());
        Log.d(TAG, "put section in DB title = " + section.getName());
        values.put(COLUMN_ICON_HD, section.getIcon());
        values.put(COLUMN_BUBBLE_ICON, section.getTitle());
        values.put(COLUMN_BUBBLE_ICON_HD, section.getSubtitle());

        insertId = getWritableDatabase().insert(TABLE_SECTIONS, null, values);

        for (Banner banner : section.getBanners()) {
            upsertBanner(section.getName(), banner, false);
        }

        for (Banner banner : section.getFallbackBanners()) {
            upsertBanner(section.getName(), banner, true);
        }

        return insertId;
    }

    /**
     * Overwrites every stored field of the banner whose id equals banner.getDescription(), except
     * its section title and fallback flag. Unlike upsertBanner, it also overwrites is_main and
     * need_highlight. Returns the number of rows changed: 1 when the banner is stored, 0 when it
     * is not, and nothing is inserted in that case.
     */
    public long updateBanner(Banner banner) {
        long updatedRows = 0;
        ContentValues values = new ContentValues();

        // The timeout column holds the banner type, which bannerFromCursor parses back with
        // Integer.parseInt.
        values.put(COLUMN_TIMEOUT, banner.getBannerType());
        values.put(COLUMN_TYPE, banner.getTitle());
        values.put(COLUMN_STATUS, banner.getUrl());
        values.put(COLUMN_STATUS_ICON, banner.getImageUrl());
        values.put(COLUMN_STATUS_ICON_HD, banner.getIconUrl());
        values.put(COLUMN_STATUS_TIP, banner.getClickUrl());
        values.put(COLUMN_BANNER_HAS_NOTIFICATION, banner.isVideo());
        values.put(COLUMN_LABEL_TYPE, banner.getText());
        values.put(COLUMN_MRGS_ID, banner.getTrackingUrl());
        values.put(COLUMN_BANNER_TITLE, banner.getButtonText());
        values.put(COLUMN_DESCRIPTION, banner.getAdvertiser());
        values.put(COLUMN_BANNER_ICON, banner.getCategory());
        values.put(COLUMN_BANNER_ICON_HD, banner.getCampaignId());
        values.put(COLUMN_BUBBLE_ID, banner.getPixelUrl());
        values.put(COLUMN_URL_SCHEME, banner.getExtra());
        values.put(COLUMN_BUNDLE_ID, banner.getTarget());
        values.put(COLUMN_EXTERN_ID, banner.getDeeplink());
        values.put(COLUMN_TRACKING_LINK, banner.getLabel());
        values.put(COLUMN_IS_MAIN, banner.isPaid());
        values.put(COLUMN_NEED_HIGHLIGHT, banner.isSkippable());
        values.put(COLUMN_NEED_HIGHLIGHT_CATEGORY, banner.isActive());
        values.put(COLUMN_IS_BANNER, banner.isMuted());
        values.put(COLUMN_REQUIRE_WIFI, banner.isNativeAd());
        values.put(COLUMN_STATISTIC_ON_CLICK, banner.getHtml());
        values.put(COLUMN_STATISTIC_PLAYBACK_STARTED, banner.getSource());

        updatedRows = getWritableDatabase().update(TABLE_BANNERS, values, COLUMN_BANNER_ID + " = ?",
                new String[]{banner.getDescription()});

        return updatedRows;
    }

    /**
     * Tries an update by the item's id first and inserts only when no row matched. For example, an
     * item with id 0 matches nothing, since autoincrement ids start at 1, so it is inserted. The
     * result is the updated row count (1), the new row id, or -1 if the insert fails.
     */
    public long saveStatistic(TimedItem statistic){
        long updateRes = updateStatistic(statistic);
        return updateRes > 0 ? updateRes : insertStatistic(statistic);
    }

    /**
     * The item's own id is not written; SQLite assigns the next autoincrement id, and the caller
     * sees it only as the return value.
     */
    private long insertStatistic(TimedItem statistic){
        long insertId = 0;
        ContentValues values = new ContentValues();

        values.put(COLUMN_STATISTICS_URL, statistic.getName());
        values.put(COLUMN_STATISTICS_TIME_STAMP, statistic.getTimestamp());
        values.put(COLUMN_STATISTICS_TRY_TIME, statistic.getCount());

        insertId = getWritableDatabase().insert(TABLE_STATISTIC, null, values);
        Log.d(TAG, "addStatistic in db insertId = " + insertId);

        return insertId;
    }

    /**
     * Returns the number of rows changed, which is 0 or 1 because the id is the primary key.
     */
    private long updateStatistic(TimedItem statistic){
        long result = 0;
        ContentValues values = new ContentValues();

        values.put(COLUMN_STATISTICS_URL, statistic.getName());
        values.put(COLUMN_STATISTICS_TIME_STAMP, statistic.getTimestamp());
        values.put(COLUMN_STATISTICS_TRY_TIME, statistic.getCount());

        result = getWritableDatabase().update(TABLE_STATISTIC, values, COLUMN_STATISTICS_ID+ "=?",
                new String[]{String.valueOf(statistic.getItemId())});
        Log.d(TAG, "updateStatistic from db result = " + result);

        return result;
    }

    /**
     * Returns the number of rows removed, 0 when the id is not stored.
     */
    public int deleteStatistic(TimedItem statistic){
        int result = getWritableDatabase().delete(TABLE_STATISTIC, COLUMN_STATISTICS_ID + "=?",
                new String[]{String.valueOf(statistic.getItemId())});
        Log.d(TAG, "deleteStatistic from db result=" + result);

        return result;
    }

    /**
     * Returns every stored statistic in whatever order SQLite yields them, since no ordering is
     * given. For an empty table isAfterLast is already true after moveToFirst, so the list stays
     * empty. The cursor is closed in finally even if a read throws.
     */
    public List<TimedItem> getStatistics(){
        List<TimedItem> statistics = new ArrayList<>();
        TimedItem statistic;
        Cursor cursor = null;

        try {
            cursor = getReadableDatabase().query(TABLE_STATISTIC, STATISTIC_COLUMNS,
                    null, null, null, null, null);
            cursor.moveToFirst();
            int id;
            long time_stamp;
            String url_path;
            int count;

            while (!cursor.isAfterLast()) {
                id = cursor.getInt(cursor.getColumnIndex(COLUMN_STATISTICS_ID));
                url_path = cursor.getString(cursor.getColumnIndex(COLUMN_STATISTICS_URL));
                time_stamp = cursor.getLong(cursor.getColumnIndex(COLUMN_STATISTICS_TIME_STAMP));
                count = cursor.getInt(cursor.getColumnIndex(COLUMN_STATISTICS_TRY_TIME));
                statistic = new TimedItem(id, url_path, time_stamp, count);
                statistics.add(statistic);

                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return statistics;
    }

    /**
     * Queries only the id column for rows whose banner_id equals banner.getDescription(), and
     * reports whether any row came back.
     */
    private boolean bannerExists(Banner banner) {
        Cursor cursor = null;

        try {
            cursor = getReadableDatabase().query(DatabaseHelper.TABLE_BANNERS, new String[]{COLUMN_BANNER_ID}, COLUMN_BANNER_ID + "=?",
                    new String[]{banner.getDescription()}, null, null, null, null);
            cursor.moveToFirst();
            return !cursor.isAfterLast();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Writes a banner under the given section: it updates the stored row when the id exists and
     * inserts one otherwise. Returns the rows updated, or 1 for a successful insert and 0 when
     * insert gave -1.
     */
    private long upsertBanner(String sectionName, Banner banner, boolean isFallback) {
        long result = 0;
        boolean exists = bannerExists(banner);
        ContentValues values = new ContentValues();

        values.put(COLUMN_SECTION_TITLE, sectionName);
        // is_subitem marks fallback banners; cursorToSections sorts rows into fallback or regular
        // by comparing this value with "1".
        values.put(COLUMN_IS_SUBITEM, isFallback);
        values.put(COLUMN_TIMEOUT, banner.getBannerType());
        values.put(COLUMN_TYPE, banner.getTitle());
        values.put(COLUMN_STATUS, banner.getUrl());
        values.put(COLUMN_STATUS_ICON, banner.getImageUrl());
        values.put(COLUMN_STATUS_ICON_HD, banner.getIconUrl());
        values.put(COLUMN_STATUS_TIP, banner.getClickUrl());
        values.put(COLUMN_BANNER_HAS_NOTIFICATION, banner.isVideo());
        values.put(COLUMN_LABEL_TYPE, banner.getText());
        // The description serves as the banner's id and primary key, and every lookup, update and
        // delete here matches on it.
        values.put(COLUMN_BANNER_ID, banner.getDescription());
        values.put(COLUMN_MRGS_ID, banner.getTrackingUrl());
        values.put(COLUMN_BANNER_TITLE, banner.getButtonText());
        values.put(COLUMN_DESCRIPTION, banner.getAdvertiser());
        values.put(COLUMN_BANNER_ICON, banner.getCategory());
        values.put(COLUMN_BANNER_ICON_HD, banner.getCampaignId());
        values.put(COLUMN_BUBBLE_ID, banner.getPixelUrl());
        values.put(COLUMN_URL_SCHEME, banner.getExtra());
        values.put(COLUMN_BUNDLE_ID, banner.getTarget());
        values.put(COLUMN_EXTERN_ID, banner.getDeeplink());
        values.put(COLUMN_TRACKING_LINK, banner.getLabel());
        // an already stored banner keeps its is_main and need_highlight values
        if (!exists) {
            values.put(COLUMN_IS_MAIN, banner.isPaid());
            values.put(COLUMN_NEED_HIGHLIGHT, banner.isSkippable());
        }
        values.put(COLUMN_NEED_HIGHLIGHT_CATEGORY, banner.isActive());
        values.put(COLUMN_IS_BANNER, banner.isMuted());
        values.put(COLUMN_REQUIRE_WIFI, banner.isNativeAd());
        values.put(COLUMN_STATISTIC_ON_CLICK, banner.getHtml());
        values.put(COLUMN_STATISTIC_PLAYBACK_STARTED, banner.getSource());

        if (exists) {
            result = getWritableDatabase().update(TABLE_BANNERS, values, COLUMN_BANNER_ID + " = ?",
                    new String[]{banner.getDescription()});
        } else {
            long banners = getWritableDatabase().insert(TABLE_BANNERS, null, values);
            if(banners>=0){
                result = 1;
            }
        }

        return result;
    }

    /**
     * Removes only section rows. Banner rows stay and a later saveSection with matching ids reuses
     * them, but until then the join in getSections and getBanners hides them.
     */
    public void clearSections() {
        getWritableDatabase().execSQL("delete from " + TABLE_SECTIONS);
    }

    /**
     * Loads the joined rows and groups them into sections; the cursor is closed only after
     * cursorToSections has read it completely.
     */
    public List<Section> getSections() {
        Cursor cursor = null;

        try {
            cursor = getReadableDatabase().rawQuery(
                    SELECT_SECTIONS_WITH_BANNERS_QUERY,
                    new String[0]);
            return cursorToSections(cursor);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Groups joined rows by section title. The first row for a title builds the Section from its
     * section columns, and every row adds one banner to it, as a fallback banner when is_subitem
     * is "1". The LinkedHashMap keeps sections in the order their titles first appear: rows titled
     * A, B, A give sections A and B, with A holding two banners. The cursor is moved but not
     * closed, so the caller still owns it.
     */
    public static List<Section> cursorToSections(Cursor cursor) {
        cursor.moveToFirst();
        Map<String, Section> sectionsMap = new LinkedHashMap<>();
        while (!cursor.isAfterLast()) {
            String sectionTitle = cursor.getString(cursor.getColumnIndex(COLUMN_SECTION_TITLE));
            Section section = sectionsMap.get(sectionTitle);
            if (section == null) {
                section = sectionFromCursor(cursor);
                sectionsMap.put(sectionTitle, section);
            }

            Banner banner = bannerFromCursor(cursor);

            if(cursor.getString(cursor.getColumnIndex(COLUMN_IS_SUBITEM)).equals("1")) {
                section.addFallbackBanner(banner);
            } else {
                section.addBanner(banner);
            }
            cursor.moveToNext();
        }
        return new ArrayList<>(sectionsMap.values());
    }

    /**
     * Reads banners through the section join, so only banners whose section row exists are
     * returned; banners left behind by clearSections are not.
     */
    public List<Banner> getBanners() {
        List<Banner> banners = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = getReadableDatabase().rawQuery(
                    SELECT_SECTIONS_WITH_BANNERS_QUERY,
                    new String[0]);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                Banner banner = bannerFromCursor(cursor);
                banners.add(banner);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return banners;
    }

    /**
     * Deletes one id per banner and sums the rows removed; a repeated id counts once, because the
     * second delete finds nothing.
     */
    public long deleteBanners(List<Banner> banners) {
        long updatedRows = 0;

        for (Banner banner : banners) {
            updatedRows += getWritableDatabase().delete(
                    TABLE_BANNERS, COLUMN_BANNER_ID + "=?", new String[] {banner.getDescription()});
        }
        return updatedRows;
    }

    /**
     * Reverses the column pairing of saveSection, turning the icon column back into color and
     * bubble_icon back into title; has_notification becomes enabled only when it reads "1".
     */
    private static Section sectionFromCursor(Cursor cursor) {
        Section section = new Section();

        section.setName(cursor.getString(cursor.getColumnIndex(COLUMN_SECTION_TITLE)));
        Log.d("test", "get section from DB, title = "+section.getName());
        section.setEnabled(cursor.getString(cursor.getColumnIndex(COLUMN_HAS_NOTIFICATION)).equals("1"));
        section.setColor(cursor.getString(cursor.getColumnIndex(COLUMN_ICON)));
        section.setIcon(cursor.getString(cursor.getColumnIndex(COLUMN_ICON_HD)));
        section.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_BUBBLE_ICON)));
        section.setSubtitle(cursor.getString(cursor.getColumnIndex(COLUMN_BUBBLE_ICON_HD)));
        return section;
    }

    /**
     * Mirrors the pairing used by upsertBanner and updateBanner. Integer.parseInt throws
     * NumberFormatException if the timeout column is not a decimal integer. Flag columns become
     * true only for the string "1", and nullable text columns such as status come back as null.
     */
    private static Banner bannerFromCursor(Cursor cursor) {
        Banner banner = new Banner();

        banner.setBannerType(Integer.parseInt(cursor.getString(cursor.getColumnIndex(COLUMN_TIMEOUT))));
        banner.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TYPE)));
        banner.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN_STATUS)));
        banner.setImageUrl(cursor.getString(cursor.getColumnIndex(COLUMN_STATUS_ICON)));
        banner.setIconUrl(cursor.getString(cursor.getColumnIndex(COLUMN_STATUS_ICON_HD)));
        banner.setClickUrl(cursor.getString(cursor.getColumnIndex(COLUMN_STATUS_TIP)));
        banner.setVideo(cursor.getString(cursor.getColumnIndex(COLUMN_BANNER_HAS_NOTIFICATION)).equals("1"));
        banner.setText(cursor.getString(cursor.getColumnIndex(COLUMN_LABEL_TYPE)));
        banner.setDescription(cursor.getString(cursor.getColumnIndex(COLUMN_BANNER_ID)));
        banner.setTrackingUrl(cursor.getString(cursor.getColumnIndex(COLUMN_MRGS_ID)));
        banner.setButtonText(cursor.getString(cursor.getColumnIndex(COLUMN_BANNER_TITLE)));
        banner.setAdvertiser(cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION)));
        banner.setCategory(cursor.getString(cursor.getColumnIndex(COLUMN_BANNER_ICON)));
        banner.setCampaignId(cursor.getString(cursor.getColumnIndex(COLUMN_BANNER_ICON_HD)));
        banner.setPixelUrl(cursor.getString(cursor.getColumnIndex(COLUMN_BUBBLE_ID)));
        banner.setExtra(cursor.getString(cursor.getColumnIndex(COLUMN_URL_SCHEME)));
        banner.setTarget(cursor.getString(cursor.getColumnIndex(COLUMN_BUNDLE_ID)));
        banner.setDeeplink(cursor.getString(cursor.getColumnIndex(COLUMN_EXTERN_ID)));
        banner.setLabel(cursor.getString(cursor.getColumnIndex(COLUMN_TRACKING_LINK)));
        banner.setPaid(cursor.getString(cursor.getColumnIndex(COLUMN_IS_MAIN)).equals("1"));
        banner.setSkippable(cursor.getString(cursor.getColumnIndex(COLUMN_NEED_HIGHLIGHT)).equals("1"));
        banner.setActive(cursor.getString(cursor.getColumnIndex(COLUMN_NEED_HIGHLIGHT_CATEGORY)).equals("1"));
        banner.setMuted(cursor.getString(cursor.getColumnIndex(COLUMN_IS_BANNER)).equals("1"));
        banner.setNativeAd(cursor.getString(cursor.getColumnIndex(COLUMN_REQUIRE_WIFI)).equals("1"));
        banner.setHtml(cursor.getString(cursor.getColumnIndex(COLUMN_STATISTIC_ON_CLICK)));
        banner.setSource(cursor.getString(cursor.getColumnIndex(COLUMN_STATISTIC_PLAYBACK_STARTED)));
        return banner;
    }

    /**
     * Creates a new notifier on every call and replaces the stored one, so only the notifier from
     * the latest call receives onContentChanged. Being synchronized together with notifyChanged
     * keeps the swap and a notification from interleaving.
     */
    public synchronized ChangeNotifier getChangeNotifier(Context context) {
        changeNotifier = new ChangeNotifier(context, this);
        return changeNotifier;
    }

    /**
     * Makes the stored data match the given sections. Old banners must be read before
     * clearSections, because the join returns only banners whose section still exists; after
     * clearing, getBanners would find nothing obsolete. For example, stored banners a and c with
     * new sections holding a and b delete c, update a, and insert b.
     */
    public void replaceSections(List<Section> sections) {
        List<Banner> oldBanners = getBanners();

        List<Banner> obsoleteBanners = new ArrayList<>();

        for (Banner banner : oldBanners) {
            if (!containsBanner(banner.getDescription(), sections)) {
                obsoleteBanners.add(banner);
            }
        }

        clearSections();
        deleteBanners(obsoleteBanners);

        for (Section section : sections) {
            saveSection(section);
        }
        // Listeners are told once, after every section has been written.
        notifyChanged();
    }

    private synchronized void notifyChanged() {
        if (changeNotifier != null) {
            changeNotifier.onContentChanged();
        }
    }

    /**
     * Searches the regular and then the fallback banners of each section, matching on
     * getDescription(), and stops at the first match.
     */
    private boolean containsBanner(String id, List<Section> sections) {
        for (Section section : sections) {
            for (Banner banner : section.getBanners()) {
                if (banner.getDescription().equals(id)) {
                    return true;
                }
            }

            for (Banner banner : section.getFallbackBanners()) {
                if (banner.getDescription().equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Updates each banner in turn without checking whether a row matched, then notifies the
     * listener once for the whole batch, even when no banners are passed.
     */
    public void updateBanners(Banner... banners){
        for(Banner banner : banners){
            updateBanner(banner);
        }
        Log.d(TAG, "updateBanners size = " + 0);
        notifyChanged();
    }
}
