/*
 * Represents a file entry in a snapshot tree: the shared item fields plus a download revision
 * number, a revision id and a byte array whose hex form is reported as the content hash.
 */
package ru.pelraro.cloud.models.snapshot;

import java.util.Date;

import ru.pelraro.cloud.utils.FileHelper;
import ru.pelraro.cloud.utils.HexBytes;
import ru.pelraro.cloud.utils.UInteger64;

public class CloudFile extends CloudFileSystemObject {
	private static final long serialVersionUID2 = 1L;
	public int revision = 0;
	public UInteger64 revisionId;
	public byte[] content = new byte[DEFAULT_CONTENT_SIZE];
	public CloudFile(int id, String name, Date modifiedDate, CloudFolder parent,
			UInteger64 revision,
			byte[] content
			) {
		super(id, name, modifiedDate, parent);
		this.revisionId = revision;
		this.content = content;
	}
	public CloudFile(int id, String name, Date modifiedDate, CloudFolder parent,
			UInteger64 revision,
			byte[] content,
			int downloadRevision
			) {
		this(id, name, modifiedDate, parent, revision, content
				);
		// The revision field stays 0 unless this overload supplies a download revision.
		this.revision = downloadRevision;
	}
	@Override
	public String getPath() {
		// Requires the weak parent reference to be set and its folder still reachable; e.g. parent
		// path "/docs" and name "a.txt" give "/docs/a.txt".
		return joinPath(parentFolder.get().getPath(),name);
	}
	public static final int MAX_NAME_LENGTH = 255;
	public static final int DEFAULT_CONTENT_SIZE = HexBytes.byteLength;
	public String getContentHash() {
		return FileHelper.toHexString(content);		
	}
}
