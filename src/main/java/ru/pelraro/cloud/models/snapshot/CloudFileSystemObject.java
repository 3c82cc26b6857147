/*
 * Base for snapshot tree items, holding id, name, size, modification date and a weak link to the
 * parent folder, plus static path-string helpers; subclasses define how their full path is
 * derived.
 */
package ru.pelraro.cloud.models.snapshot;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Date;

import ru.pelraro.cloud.utils.UInteger64;

public abstract class CloudFileSystemObject implements Serializable {
	private static final long serialVersionUID = 1L;
        public UInteger64 size;
	public int itemId;
	public String name;
	public Date modifiedDate;
    /**
     * Left null when constructed without a parent; being weak, it does not by itself keep the
     * parent folder reachable.
     */
    @SuppressWarnings("WeakerAccess")
    public WeakReference<CloudFolder> parentFolder;
	CloudFileSystemObject() {
	}
	@SuppressWarnings("WeakerAccess")
    public CloudFileSystemObject(int id, String name, Date modifiedDate, CloudFolder parentFolder) {
		this.itemId = id;
		this.name = name;
		this.modifiedDate = modifiedDate;
		if (parentFolder!=null) this.parentFolder = new WeakReference<>(parentFolder);
	}
	/**
	 * Returns null if either part is null, adds one slash only when basePath lacks a trailing one,
	 * and drops one leading slash from subPath: "/a" + "/b" gives "/a/b", "/" + "b" gives "/b";
	 * basePath must not be empty.
	 */
	public static String joinPath(String basePath, String subPath) {
		StringBuilder b = new StringBuilder();
		String pathResult = null;
		if (basePath!=null && subPath!=null) {
			b.append(basePath);
			if (!basePath.substring(basePath.length()-1).equals("/")) {
				b.append("/");
			}
			b.append(subPath.startsWith("/") ? subPath.substring(1) : subPath);
			pathResult = b.toString();
		}
		return pathResult;
	}
    public static String getParentPath(String path) {
		return new File(path).getParent();
	}
    @SuppressWarnings("WeakerAccess")
    public static String getFileName(String path) {
        return new File(path).getName();
	}
    public static String getBaseName(String path) {
		return new File(path).getName();
	}
	abstract public String getPath();
}
