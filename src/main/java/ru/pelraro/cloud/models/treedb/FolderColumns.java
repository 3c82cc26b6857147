/*
 * Column names for the folders table created by FolderDatabaseHelper.
 */
package ru.pelraro.cloud.models.treedb;

public interface FolderColumns {
	String FULL_PATH = "fullpath";
	String REVISION = "revision";
	String STATE = "state";
	String STATE_CODE = "state_code";
}
