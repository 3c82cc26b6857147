/*
 * Column names of the snapshot table, one row per file or folder entry, linked to a folders table
 * row through parent_folder_id.
 */
package ru.pelraro.cloud.models.treedb;

public interface SnapshotColumns {
	String IS_FOLDER = "isfolder";
	String NAME = "name";
	String PARENT_FOLDER_ID = "parent_folder_id";
	String SIZE = "size";
	String SHA1 = "sha1";
	String PROGRESS = "progress";
	String MODIFIED_TIME = "modified_time";
	String STATE = "state";
	String STATE_CODE = "state_code";
	String LOCAL_FILE_NAME = "local_file_name";
	String MIME_TYPE = "mime_type";
	String CACHE_INVALID = "cacheInvalid";
	String UPLOADING_TYPE = "uploadingtype";
	String MEDIA_ID = "mediaid";
}
