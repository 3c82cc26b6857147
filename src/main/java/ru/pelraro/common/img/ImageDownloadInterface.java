/*
 * Contract for loading an image from one of three source kinds, with the result reported through a
 * callback.
 */
package ru.pelraro.common.img;

public interface ImageDownloadInterface {
	public enum ResourceType {
		INTERNET_CONTENT, CONTACT_AVATAR, LOCAL_FILE
	}

	void load(String url, ResourceType type, ImageLoader.LoadCallback callback);

	boolean isNewRequest(String url);
}
