/*
 * Column name for the loaded-media table's unique media id.
 */
package ru.pelraro.cloud.models.treedb;

public interface LoadedMediaColumns {
	String MEDIA_ID = "mediaid";
}
