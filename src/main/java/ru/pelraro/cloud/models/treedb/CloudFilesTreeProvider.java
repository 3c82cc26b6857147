/*
 * Serves the per-user folder tree database, a folders table keyed by full path and a snapshot
 * table of entries linked to it by parent_folder_id, as a content provider. query routes first by
 * path prefix, for folder listings and uploading listings whose folder path follows the prefix,
 * then through the UriMatcher for whole-table access, image listings and uploading-file lookups.
 * insert, update and delete write through the shared FolderDatabaseHelper and schedule coalesced
 * change notifications with TreeDbUtils, reaching cursors registered with setNotificationUri.
 * openFile hands out read-only descriptors for files beneath the user data directory.
 */
package ru.pelraro.cloud.models.treedb;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import ru.pelraro.cloud.utils.CloudSettings;

public class CloudFilesTreeProvider extends ContentProvider {
	public final static String AUTHORITY = "ru.pelraro.cloud.filestructure";
	private final static String PATH_FOLDER_CONTENT = "foldercontent";
	private final static String PATH_FOLDER_IMAGES_CONTENT = "folderimagescontent";
	private final static String PATH_FOLDER_FOLDERS_CONTENT = "folderfolderscontent";
	private final static String PATH_FOLDERS_TABLE = "folderstable";
	private final static String PATH_FOLDER_CONTENT_TABLE = "foldercontenttable";
	private final static String PATH_FOLDER_UPLOADING = "folderuploading";
	/**
	 * The "#" segment is a UriMatcher wildcard that matches one numeric segment, read in query as
	 * a snapshot row id.
	 */
	private final static String PATH_FILE_UPLOADING = "fileuploading/#";
	private final static int MATCH_FOLDER_CONTENT = 1;
	private final static int MATCH_FOLDERS_TABLE = 2;
	private final static int MATCH_FOLDER_CONTENT_TABLE = 3;
	private final static int MATCH_FOLDER_UPLOADING = 4;
	private final static int MATCH_FILE_UPLOADING = 5;
	private final static int MATCH_FOLDER_IMAGES_CONTENT = 6;
	private final static int MATCH_FOLDER_FOLDERS_CONTENT = 7;

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	public static final Uri FOLDER_CONTENT_URI = Uri.parse(CONTENT_URI.toString() + "/"
			+ PATH_FOLDER_CONTENT);
	public static final Uri FOLDER_IMAGES_CONTENT_URI = Uri.parse(CONTENT_URI.toString() + "/"
			+ PATH_FOLDER_IMAGES_CONTENT);
	public static final Uri FOLDER_FOLDERS_CONTENT_URI = Uri.parse(CONTENT_URI.toString() + "/"
			+ PATH_FOLDER_FOLDERS_CONTENT);
	public static final Uri FOLDERS_TABLE_URI = Uri.parse(CONTENT_URI.toString() + "/"
			+ PATH_FOLDERS_TABLE);
	public static final Uri FOLDER_CONTENT_TABLE_URI = Uri.parse(CONTENT_URI.toString() + "/"
			+ PATH_FOLDER_CONTENT_TABLE);
	public static final Uri FOLDER_UPLOADING_URI = Uri.parse(CONTENT_URI.toString() + "/"
			+ PATH_FOLDER_UPLOADING);
	public static final Uri FILE_UPLOADING_URI = Uri.parse(CONTENT_URI.toString() + "/"
			+ PATH_FILE_UPLOADING);

	/**
	 * Matches only exact paths; URIs that carry a folder path after the prefix are split off by
	 * string prefix checks in query and update before the matcher is consulted.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI(AUTHORITY, PATH_FOLDER_CONTENT, MATCH_FOLDER_CONTENT);
		URI_MATCHER.addURI(AUTHORITY, PATH_FOLDER_IMAGES_CONTENT, MATCH_FOLDER_IMAGES_CONTENT);
		URI_MATCHER.addURI(AUTHORITY, PATH_FOLDER_FOLDERS_CONTENT, MATCH_FOLDER_FOLDERS_CONTENT);
		URI_MATCHER.addURI(AUTHORITY, PATH_FOLDERS_TABLE, MATCH_FOLDERS_TABLE);
		URI_MATCHER.addURI(AUTHORITY, PATH_FOLDER_CONTENT_TABLE, MATCH_FOLDER_CONTENT_TABLE);
		URI_MATCHER.addURI(AUTHORITY, PATH_FOLDER_UPLOADING, MATCH_FOLDER_UPLOADING);
		URI_MATCHER.addURI(AUTHORITY, PATH_FILE_UPLOADING, MATCH_FILE_UPLOADING);
	}

	/**
	 * Set in onCreate and used for every change notification and cursor notification URI.
	 */
	private ContentResolver resolver;

	/**
	 * Only the folders and snapshot table URIs delete rows; any other URI returns 0. Deleting
	 * folder rows relies on the database trigger to remove their snapshot rows, and only snapshot
	 * deletions schedule notifications for the folder content and uploading listings.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase sqlDB = FolderDatabaseHelper.getInstance(getContext())
				.getWritableDatabase();
		int rowsDeleted = 0;
		switch (URI_MATCHER.match(uri)) {
		case MATCH_FOLDERS_TABLE:
			rowsDeleted = sqlDB.delete(
					FolderDatabaseHelper.TableNames.FOLDER_TABLE, selection,
					selectionArgs);
			break;
		case MATCH_FOLDER_CONTENT_TABLE:
			rowsDeleted = sqlDB.delete(
					FolderDatabaseHelper.TableNames.SNAPSHOT_TABLE, selection,
					selectionArgs);
			TreeDbUtils
					.scheduleNotifyChange(resolver, FOLDER_CONTENT_URI);
			TreeDbUtils.scheduleNotifyChange(resolver,
					FOLDER_UPLOADING_URI);

			break;
		}
		return rowsDeleted;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public boolean onCreate() {
		resolver = getContext().getContentResolver();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = FolderDatabaseHelper.getInstance(getContext())
				.getReadableDatabase();
		Cursor queryCursor = null;
		// Drops the leading slash so prefixes compare; a folder path appended as one encoded
		// segment, e.g. ".../foldercontent/%2Fdocs", decodes to "foldercontent//docs" and yields
		// fullPath "/docs", while an empty remainder means the root "/".
		String path = uri.getPath().substring(1);
		// the folder path follows the prefix in the uri path
		if (path.startsWith(PATH_FOLDER_CONTENT + "/")) {
			String fullPath = path.substring(PATH_FOLDER_CONTENT.length() + 1);
			if (fullPath.length() == 0)
				fullPath = "/";
			// The inner join keeps entries whose parent folder row has this full path, excluding
			// states 3, 6, 2 and 7; sortOrder is appended as raw SQL after ORDER BY, so it must be
			// a valid ordering clause.
			queryCursor = db
					.rawQuery(
							"SELECT context.* FROM "
									+ FolderDatabaseHelper.TableNames.SNAPSHOT_TABLE
									+ " context INNER JOIN "
									+ FolderDatabaseHelper.TableNames.FOLDER_TABLE
									+ " foldertable "
									+ "  ON context.parent_folder_id=foldertable._ID"
									+ " WHERE  foldertable.fullpath=? AND context.state NOT IN (?, ?, ?, ?) ORDER BY "
									+ sortOrder,
							new String[] {
									fullPath,
									String
											.valueOf(3),
									String.valueOf(6),
									String.valueOf(2),
									String.valueOf(7),
							});

			// Registering the request URI lets a notification scheduled on it, as update does for
			// an encoded path, make this cursor reload.
			queryCursor.setNotificationUri(resolver, uri);
		} else if (path.startsWith(PATH_FOLDER_UPLOADING + "/")) {
			String fullPath = path.substring(PATH_FOLDER_UPLOADING.length() + 1);
			if (fullPath.length() == 0)
				fullPath = "/";
			// The uploading listing is the complementary subset: only entries in states 6, 2 and 7
			// under the folder; the joined table is referred to by its own name, which matches the
			// foldertable qualifier in WHERE.
			queryCursor = db
					.rawQuery(
							"SELECT context.* FROM "
									+ FolderDatabaseHelper.TableNames.SNAPSHOT_TABLE
									+ " context LEFT OUTER JOIN "
									+ FolderDatabaseHelper.TableNames.FOLDER_TABLE
									+ " ON context.parent_folder_id=foldertable._ID"
									+ " WHERE foldertable.fullpath=?"
									+ " AND context.state IN (?, ?, ?) ORDER BY "
									+ sortOrder,
							new String[] {
									fullPath,
									String
											.valueOf(6),
									String.valueOf(2),
									String.valueOf(7),
							});
			queryCursor.setNotificationUri(resolver, uri);
		} else {
			switch (URI_MATCHER.match(uri)) {

				// Whole-table access passes the caller's projection, selection, arguments and
				// ordering straight to SQLiteDatabase.query.
				case MATCH_FOLDERS_TABLE: {
					queryCursor = db.query(FolderDatabaseHelper.TableNames.FOLDER_TABLE,
							projection, selection, selectionArgs, null, null, sortOrder);
					queryCursor.setNotificationUri(resolver, uri);
					break;
				}

				case MATCH_FOLDER_CONTENT_TABLE:{
					queryCursor = db.query(FolderDatabaseHelper.TableNames.SNAPSHOT_TABLE,
							projection, selection, selectionArgs, null, null, sortOrder);
					queryCursor.setNotificationUri(resolver, uri);
					break;
				}
				// Here selection carries the folder full path as a bound argument, not an SQL
				// clause; entries are further limited to mime_type 1 and ordered by sortOrder.
				case MATCH_FOLDER_IMAGES_CONTENT: {
					queryCursor = db
							.rawQuery(
									"SELECT context.* FROM "
											+ FolderDatabaseHelper.TableNames.SNAPSHOT_TABLE
											+ " context, "
											+ FolderDatabaseHelper.TableNames.FOLDER_TABLE
											+ " foldertable "
											+ " "
											+ " WHERE context.parent_folder_id=foldertable._ID AND "
											+ " foldertable.fullpath=? AND context.state NOT IN (?, ?, ?, ?) AND context."
											+ SnapshotColumns.MIME_TYPE
											+ "=? ORDER BY " + sortOrder,
									new String[] {
											selection,
											String
													.valueOf(3),
											String.valueOf(6),
											String.valueOf(2),
											String.valueOf(7),
											String.valueOf(1)
									});
					queryCursor.setNotificationUri(resolver, uri);
					break;
				}
				case MATCH_FILE_UPLOADING: {
					// A non-null selection is a file path split into parent folder path and name,
					// e.g. "/docs/a.txt" into "/docs" and "a.txt", matched against non-folder
					// rows; the name comparison ignores case through the column's NOCASE
					// collation.
					if (selection != null) {
						File file = new File(selection);
						queryCursor = db
								.rawQuery(
										"SELECT context.* FROM "
												+ FolderDatabaseHelper.TableNames.SNAPSHOT_TABLE
												+ " context, "
												+ FolderDatabaseHelper.TableNames.FOLDER_TABLE
												+ " foldertable "
												+ " "
												+ " WHERE context.parent_folder_id=foldertable._ID AND "
												+ " foldertable.fullpath=? AND context.name=? AND context.isfolder=0",
										new String[] {
												file.getParent(),
												file.getName(),
										});
						queryCursor.setNotificationUri(resolver, uri);
					} else {
						// throws on a non-numeric id
						Long id = Long.valueOf(uri.getLastPathSegment());
						// Without a selection the snapshot row is selected by the last path
						// segment as _id, returning every column.
						queryCursor = db
								.query(FolderDatabaseHelper.TableNames.SNAPSHOT_TABLE,
										null, "_id=?", new String[] { uri
                                                .getLastPathSegment() }, null,
                                        null, null);
						queryCursor.setNotificationUri(resolver, uri);
					}
					break;
				}
				// The bare folder content URI reads the folder path from selection and applies the
				// same state exclusions as the path-suffixed form, but with a left outer join.
				case MATCH_FOLDER_CONTENT: {
					queryCursor = db
							.rawQuery(
									"SELECT context.* FROM "
											+ FolderDatabaseHelper.TableNames.SNAPSHOT_TABLE
											+ " context LEFT OUTER JOIN "
											+ FolderDatabaseHelper.TableNames.FOLDER_TABLE
											+ " foldertable "
											+ "  ON context.parent_folder_id=foldertable._ID"
											+ " WHERE  foldertable.fullpath=? AND context.state NOT IN (?, ?, ?, ?) ORDER BY "
											+ sortOrder,
									new String[] {
											selection,
											String
													.valueOf(3),
											String.valueOf(6),
											String.valueOf(2),
											String.valueOf(7),
									});

					queryCursor.setNotificationUri(resolver, uri);
				}
			}
		}
		return queryCursor;
	}

	/**
	 * Returns the request URI with the new row id appended; SQLiteDatabase.insert returns -1 on
	 * failure, so the URI then ends in -1. Unmatched URIs insert nothing and return null.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = FolderDatabaseHelper.getInstance(getContext())
				.getWritableDatabase();
		Uri newInsertUri = null;
		long id;
		switch (URI_MATCHER.match(uri)) {
		case MATCH_FOLDERS_TABLE:
			id = db.insert(FolderDatabaseHelper.TableNames.FOLDER_TABLE, null,
					values);
			TreeDbUtils.scheduleNotifyChange(resolver, FOLDERS_TABLE_URI);
			newInsertUri = uri.buildUpon().appendPath(String.valueOf(id))
					.build();
			break;

		case MATCH_FOLDER_CONTENT_TABLE:
			id = db.insert(FolderDatabaseHelper.TableNames.SNAPSHOT_TABLE,
					null, values);
			TreeDbUtils.scheduleNotifyChange(resolver,
					FOLDER_CONTENT_TABLE_URI);
			TreeDbUtils.scheduleNotifyChange(resolver, FOLDER_CONTENT_URI);
			newInsertUri = uri.buildUpon().appendPath(String.valueOf(id))
					.build();

			break;
		}
		return newInsertUri;
	}

	/**
	 * Only the snapshot table URI with a suffix and the folders table URI update rows; the bare
	 * snapshot table URI and any other URI leave the count at 0.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = FolderDatabaseHelper.getInstance(getContext())
				.getWritableDatabase();
		int rowsAffected = 0;
		String tableName = null;
		String path = uri.getPath().substring(1);
		// The suffix does not narrow the update, which is governed by selection alone; it is
		// re-encoded and appended to the folder content URI so listings registered on that URI are
		// notified.
		if (path.startsWith(PATH_FOLDER_CONTENT_TABLE + "/")) {
			rowsAffected = db
					.update(FolderDatabaseHelper.TableNames.SNAPSHOT_TABLE, values,
							selection, selectionArgs);
			TreeDbUtils.scheduleNotifyChange(resolver,
					FOLDER_CONTENT_TABLE_URI);
			String fullPath = path.substring(PATH_FOLDER_CONTENT_TABLE.length()+1);
			TreeDbUtils.scheduleNotifyChange(resolver, Uri.withAppendedPath(FOLDER_CONTENT_URI,Uri.encode(fullPath)));
			
		} else {
			
		switch (URI_MATCHER.match(uri)) {
		case MATCH_FOLDERS_TABLE:
			tableName = FolderDatabaseHelper.TableNames.FOLDER_TABLE;
			rowsAffected = db.update(tableName, values, selection,
					selectionArgs);
			TreeDbUtils.scheduleNotifyChange(resolver,
					FOLDERS_TABLE_URI);
			break;
		}
		}
		return rowsAffected;
	}

	/**
	 * Maps the URI path under the user data directory, trying the per-context directory when the
	 * configured one does not exist; throws FileNotFoundException if neither exists or the
	 * resolved file lies outside it, and always opens read-only whatever mode is requested.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String relativePath = uri.getPath();
        File userDataDir = CloudSettings.getInstance().getUserDataDir();
        if (!userDataDir.exists()) {
            userDataDir = CloudSettings.getInstance().getUserDataDirForContext(getContext());
            if (!userDataDir.exists()) {
                throw new FileNotFoundException(relativePath);
            }
        }
		String absPath = userDataDir.getAbsolutePath() + relativePath;
		File file = new File(absPath);
		if (!isInsideDir(userDataDir, file)) {
			throw new FileNotFoundException(relativePath);
		}
		ParcelFileDescriptor mFileDescriptor = ParcelFileDescriptor.open(
				file, ParcelFileDescriptor.MODE_READ_ONLY);
		return mFileDescriptor;
	}

	/**
	 * Compares canonical paths with a trailing separator so a sibling such as "/data/user2" is not
	 * taken as inside "/data/user"; symlinks and ".." segments are resolved first, and any
	 * IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String basePath = dir.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
}
