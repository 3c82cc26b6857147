/*
 * Receives a picked photo as a file path or content URI, and the camera's target file.
 */
package ru.pelraro.fragments.settings;

public interface AttachmentCallback {
	void onContentUriSelected(String filePath, long sizeInBytes);

	void onFilePathSelected(String photoPath);

	void onCameraFileCreated(String path);
}
