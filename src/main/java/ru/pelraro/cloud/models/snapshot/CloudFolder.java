/*
 * Folder node of the snapshot tree that stores its full path explicitly and keeps a list of child
 * items; the root is the path "/".
 */
package ru.pelraro.cloud.models.snapshot;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CloudFolder extends CloudFileSystemObject {
	private static final long serialVersionUID3 = 1L;
	private final String path;
	public final List<CloudFileSystemObject> children = new ArrayList<CloudFileSystemObject>();
	
	public boolean isRoot() {
		return this.path.equals("/");
	}
	public boolean isParentReference() {
		return this.name.equals("..");
	}
	/**
	 * Takes the text before the last slash, or "/" if that is empty: "/a/b" gives "/a", "/a" gives
	 * "/"; the path must contain a slash.
	 */
	public static String parentOf(String path) {
		String result = path.substring(0,path.lastIndexOf("/"));
		if (result.length()==0) result = "/";
		return result;
	}
	public String getParentPath() {
		return parentOf(this.path);
	}
	public CloudFolder(int id, String name, String path, Date modifiedDate, CloudFolder parentFolder) {
		super(id, name, modifiedDate, parentFolder);
		this.path = path;
	}
	@Override
	public String getPath() {
		return this.path;
	}
}
