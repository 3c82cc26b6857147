/*
 * Static helpers for paths and Android Uris: classifying a path or Uri, converting between File
 * and Uri, splitting and joining path strings, and finding a MIME type from the extension, with
 * optional content sniffing as a fallback.
 */
package ru.pelraro.util;

import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLConnection;

public class FileUtils {
	
	final static String TAG = "FileUtils";
	
	public static boolean isLocalPath(String path) {
		return path != null && !path.startsWith("http://") && !path.startsWith("https://");
	}

	/**
	 * Returns the suffix from the last dot, dot included: "a.tar.gz" gives ".gz", a name with no
	 * dot gives "", and null gives null.
	 */
	public static String getExtension(String filename) {
		if (filename == null) {
			return null;
		} else {
			int index = filename.lastIndexOf(".");
			return index >= 0 ? filename.substring(index) : "";
		}
	}
	
	/**
	 * Prefix match against the internal and external audio and video content Uris; url must not be
	 * null.
	 */
	public static boolean isMediaStoreUri(String url) {
		return url.startsWith(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString())
			|| url.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())
			|| url.startsWith(MediaStore.Video.Media.INTERNAL_CONTENT_URI.toString())
			|| url.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString());
	}

	public static Uri toUri(File file) {
		return file != null ? Uri.fromFile(file) : null;
	}
	
	public static File toFile(Uri uri) {
		if (uri != null) {
			String path = uri.getPath();
			if (path != null) {
				return new File(path);
			}
		}
		return null;
	}

	/**
	 * A path that is not an existing directory, including a missing one, is treated as a file, so
	 * "/x/y/b.txt" becomes "/x/y"; directories and null come back unchanged.
	 */
	public static File getParentDirectory(File file) {
		if (file != null) {
			if (!file.isDirectory()) {
				String name = file.getName();
				String path = file.getAbsolutePath();
				path = path.substring(0, path.length() - name.length());
				if (path.endsWith("/")) {
					path = path.substring(0, path.length() - 1);
				}
				file = new File(path);		
			}
		}
		return file;
	}

	public static File joinPath(String path, String file) {
		// Adds a slash only when it is missing, so "d" and "d/" both join with "f" to give "d/f".
		String slash = path.endsWith("/") ? "" : "/";
		return new File(path + slash + file);		
	}
	
	public static File resolvePath(File path, String file) {
		return joinPath(path.getAbsolutePath(), file);
	}
 
	public static String getMimeType(File file, boolean isExact, MimeTypeMap typeMap) {
		if (typeMap == null) {
			typeMap = MimeTypeMap.getSingleton();
		}
		String name = file.getName();
		String extension = getExtension(name);
		// The type map takes extensions without the dot, so it is stripped and the rest
		// lowercased: "A.PNG" looks up "png".
		if (extension.startsWith(".")) {
			extension = extension.substring(1);
		}
		String result = typeMap.getMimeTypeFromExtension(extension.toLowerCase());
		
		// Fall back to sniffing the file content
		if (result == null && isExact) {
			try {
				// Buffered because guessContentTypeFromStream needs mark support; any failure
				// leaves the result null.
				FileInputStream stream = new FileInputStream(file);
				result = URLConnection.guessContentTypeFromStream(new BufferedInputStream(stream));
			} catch (Exception e) {
			}
		}
		return result;
	}
	
}
