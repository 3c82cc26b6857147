/*
 * Static helpers that read and write the folder tree through a ContentResolver and
 * CloudFilesTreeProvider rather than the database directly: state, progress and local-name
 * updates, id and sha1 lookups by local path, and deletions. Path lookups take two queries, first
 * the folders table for the parent path, then the snapshot table by name and parent id.
 * scheduleNotifyChange, also called by the provider, shares one map of pending timers so repeated
 * changes to a URI within 500 ms reach observers as a single notification.
 */
package ru.pelraro.cloud.models.treedb;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TreeDbUtils {
	/**
	 * Pending notification timers keyed by URI string; an entry exists only while a notification
	 * is scheduled, and all access synchronizes on the map.
	 */
	static Map<String, Timer> timers = new HashMap<String, Timer>();
	public static void setFolderState(final ContentResolver resolver, final String fullPath, int state) {
		setFolderStateWithCode(resolver, fullPath, state, 0);
		
	}
	public static void setFolderStateWithCode(final ContentResolver resolver, final String fullPath, int state, int statusCode) {
		ContentValues values = new ContentValues();
		values.put(FolderColumns.STATE, state);
		values.put(FolderColumns.STATE_CODE, statusCode);
		// Rows are chosen by full path, which the folders table keeps unique.
		final int updated = resolver.update(CloudFilesTreeProvider.FOLDERS_TABLE_URI, values, FolderColumns.FULL_PATH+"=?", new String[] {fullPath});
		if (updated!=1) {
		}
	}
	public static void setFileStateById(final ContentResolver resolver, long id, int state, String currentLocalFileName) {
		setFileStateByIdAndCode( resolver, id, state, 0, currentLocalFileName);
	}
	public static void setFileStateByIdAndCode(final ContentResolver resolver, long id, int state, int statusCode, String currentLocalFileName) {
		ContentValues values = new ContentValues();
		values.put(SnapshotColumns.STATE, state);
		values.put(SnapshotColumns.STATE_CODE, statusCode);
		// With a local file name the provider routes the update through its suffixed branch and
		// notifies the folder content URI carrying that name; without one the bare table URI goes
		// to its matcher branch.
		final Uri uri = currentLocalFileName!=null ? Uri.withAppendedPath(CloudFilesTreeProvider.FOLDER_CONTENT_TABLE_URI, Uri.encode(currentLocalFileName))
				:CloudFilesTreeProvider.FOLDER_CONTENT_TABLE_URI;
		final int updated = resolver.update(uri, values, BaseColumns._ID+"=?", new String[] {String.valueOf(id)});
		if (updated!=1) {
		}
	}
	/**
	 * The progress argument is the row _ID being selected; the row gets state 9, code 0 and the
	 * new local file name.
	 */
	public static void markDownloaded(final ContentResolver resolver, String currentLocalFileName, int progress, String localFileName) {
		ContentValues values = new ContentValues();
		values.put(SnapshotColumns.STATE, 9);
		values.put(SnapshotColumns.STATE_CODE, 0);
		values.put(SnapshotColumns.LOCAL_FILE_NAME, localFileName);
		final int updated = resolver.update(CloudFilesTreeProvider.FOLDER_CONTENT_TABLE_URI, values, BaseColumns._ID+"=?", new String[] {String.valueOf(progress)});
		if (updated != 1) {
		}
	}
	public static void markFileLocalState(final ContentResolver resolver, String currentLocalFileName, int progress, int statusCode, String localFileName) {
		ContentValues values = new ContentValues();
		values.put(SnapshotColumns.STATE, 7);
		values.put(SnapshotColumns.STATE_CODE, statusCode);
		values.put(SnapshotColumns.LOCAL_FILE_NAME, localFileName);
		// Here progress is again the row _ID, and the suffix comes from the new local file name
		// rather than currentLocalFileName.
		final Uri uri = Uri.withAppendedPath(CloudFilesTreeProvider.FOLDER_CONTENT_TABLE_URI, Uri.encode(localFileName));
		final int updated = resolver.update(uri, values, BaseColumns._ID+"=?", new String[] {String.valueOf(progress)});
		if (updated != 1) {
		}
	}
	public static void setFileProgress(final ContentResolver resolver, String currentLocalFileName, int id, int state, int progress) {
		ContentValues values = new ContentValues();
		values.put(SnapshotColumns.STATE, state);
		values.put(SnapshotColumns.PROGRESS, progress);
		final Uri uri = CloudFilesTreeProvider.FOLDER_CONTENT_TABLE_URI;
		// id selects the row; state and progress are written together.
		final int updated = resolver.update(uri, values, BaseColumns._ID+"=?", new String[] {String.valueOf(id)});
		if (updated != 1) {
		}
	}
	/**
	 * Two lookups: the parent directory's full path finds the folder row, then name and that
	 * folder's id find the entry, e.g. "/docs/a.txt" uses folder "/docs" and name "a.txt"; returns
	 * -1 when either is missing, and only the first match is read.
	 */
	public static long getFileId(final ContentResolver resolver, String localFilePath) {
		long id = -1;
		final String localParent = new File(localFilePath).getParent();
		Cursor folderCursor = resolver.query(CloudFilesTreeProvider.FOLDERS_TABLE_URI, null, FolderColumns.FULL_PATH + "=?", new String[] {
				localParent
		}, null);
		if (folderCursor.getCount()==0) {
			folderCursor.close();
		} else {
			folderCursor.moveToFirst();
			long parentFolderId = folderCursor.getLong(folderCursor.getColumnIndex(BaseColumns._ID));
			folderCursor.close();
			final File file = new File(localFilePath);
			Cursor fileCursor = resolver.query(CloudFilesTreeProvider.FOLDER_CONTENT_TABLE_URI, null, SnapshotColumns.NAME + "=? AND " + SnapshotColumns.PARENT_FOLDER_ID+"=?", new String[] {
					file.getName(),
					String.valueOf(parentFolderId)
			}, null);
			if (fileCursor.getCount()==0) {
				fileCursor.close();
			} else {
				fileCursor.moveToFirst();
				id = fileCursor.getLong(fileCursor.getColumnIndex(BaseColumns._ID));
				fileCursor.close();
			}
		}
		return id;
	}
	/**
	 * Same two-step lookup as getFileId; returns the stored sha1 blob, or null when the folder or
	 * entry is missing or the column is null.
	 */
	public static byte[] getFileSha1(final ContentResolver resolver, String localFilePath) {
		byte[] sha1 = null;
		final String localParent = new File(localFilePath).getParent();
		Cursor folderCursor = resolver.query(CloudFilesTreeProvider.FOLDERS_TABLE_URI, null, FolderColumns.FULL_PATH + "=?", new String[] {
				localParent
		}, null);
		if (folderCursor.getCount()==0) {
			folderCursor.close();
		} else {
			folderCursor.moveToFirst();
			int parentFolderId = folderCursor.getInt(folderCursor.getColumnIndex(BaseColumns._ID));
			folderCursor.close();
			final File file = new File(localFilePath);
			Cursor fileCursor = resolver.query(CloudFilesTreeProvider.FOLDER_CONTENT_TABLE_URI, null, SnapshotColumns.NAME + "=? AND " + SnapshotColumns.PARENT_FOLDER_ID+"=?", new String[] {
					file.getName(),
					String.valueOf(parentFolderId)
			}, null);
			if (fileCursor.getCount()==0) {
				fileCursor.close();
			} else {
				fileCursor.moveToFirst();
				sha1 = fileCursor.getBlob(fileCursor.getColumnIndex(SnapshotColumns.SHA1));
				fileCursor.close();
			}
		}
		return sha1;
	}
	/**
	 * Returns -1 when no folder has that full path; the cursor is closed in finally on both paths.
	 */
	static public long getFolderId(final ContentResolver resolver, String localFolderPath) {
		Cursor folderCursor = resolver.query(CloudFilesTreeProvider.FOLDERS_TABLE_URI, null, FolderColumns.FULL_PATH + "=?", new String[] {
				localFolderPath
		}, null);
		try {
			if (!folderCursor.moveToFirst()) {
				return -1;
			}
			return folderCursor.getLong(folderCursor.getColumnIndex(BaseColumns._ID));
		} finally {
			folderCursor.close();
		}
	}

	/**
	 * The provider's delete already schedules these two notifications; the repeated calls merge
	 * with any timers still pending, so no extra notification is sent for them.
	 */
	public static void deleteFile(final ContentResolver resolver, String path) {
		long fileId = getFileId(resolver, path);
		if (fileId!=-1) {
			resolver.delete(CloudFilesTreeProvider.FOLDER_CONTENT_TABLE_URI, BaseColumns._ID + "=?", new String[] {	String.valueOf(fileId)});
		}
		scheduleNotifyChange(resolver, CloudFilesTreeProvider.FOLDER_CONTENT_URI);
		scheduleNotifyChange(resolver, CloudFilesTreeProvider.FOLDER_UPLOADING_URI);
	}
	public static void deleteFileById(final ContentResolver resolver, int id) {
		int result = resolver.delete(CloudFilesTreeProvider.FOLDER_CONTENT_TABLE_URI, BaseColumns._ID + "=?", new String[] {	String.valueOf(id)});
		if (result!=1) {
		}
	}

	// coalesces notifications for the same uri into one, sent after 500 ms
	static public void scheduleNotifyChange(final ContentResolver resolver, final Uri uri) {
		// Each pending URI gets its own Timer thread; calls while one is pending are dropped, so
		// calls at 0, 100 and 400 ms yield one notifyChange near 500 ms, and removing the entry
		// after notifying lets a later call schedule again.
		synchronized (timers) {
			if (timers.get(uri.toString()) == null) {
				Timer timer = new Timer();
				timers.put(uri.toString(), timer);
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						resolver.notifyChange(uri, null);
						synchronized (timers) {
							timers.remove(uri.toString());
						}
					}
				}, 500);
			}
		}
	}
}
