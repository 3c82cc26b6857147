/*
 * Attachment record of a mail message, built either from one JSON object of a server response or
 * by ORMLite from the attachments table, with a foreign key to its MailMessageContent. The part id
 * is the primary key, and getId/setId and getRowId/setRowId both read and write it. The size is
 * kept as the server's string and converted to bytes when asked for. buildThumbnailUrl turns an
 * attachment id into a preview image address.
 */
package ru.pelraro.mailbox.attachments;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.my.mail.R;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.PreferenceUriBuilder;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.cloud.utils.FileHelper;
import ru.pelraro.util.HtmlParser;

/**
 * 
 * Information about attachment file
 * 
 */
@DatabaseTable(tableName = Attach.TABLE_NAME)
public class Attach implements BaseColumns, Serializable, AttachmentInfo, Identifier {

	private static final long serialVersionUID = -8257340104825525754L;

	public static final String TABLE_NAME = "mais_attachments";
	
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_SHOW_NAME = "show_name";
	public static final String COLUMN_SIZE = "size";
	public static final String COLUMN_URL_NAME = "url_name";
	public static final String COLUMN_CONTENT_TYPE = "content_type";
	public static final String COLUMN_HOST = "host";
	public static final String COLUMN_SHOW_THUMBNAIL = "show_thumbnail";
	public static final String COLUMN_MESSAGE_CONTENT_ID = "mMessageContent_id";

	@DatabaseField(columnName = COLUMN_MESSAGE_CONTENT_ID, foreign = true)
	private MailMessageContent messageContent;	
	
    @DatabaseField(columnName = _ID, id = true, dataType = DataType.STRING)
	private String partId;
    
    /**
     * Not a database column, so a record loaded through the no-argument constructor keeps this
     * null; only objects built from JSON carry it.
     */
    private String fileId;
    
    @DatabaseField(columnName = COLUMN_NAME)
	private String fileName;
    
    @DatabaseField(columnName = COLUMN_SHOW_NAME)
	private String showName;
    
    /**
     * Raw size string as sent by the server; getSize reads it as kilobytes.
     */
    @DatabaseField(columnName = COLUMN_SIZE)
	private String size;
    
    @DatabaseField(columnName = COLUMN_URL_NAME)
	private String urlName;
    
    @DatabaseField(columnName = COLUMN_CONTENT_TYPE)
	private String contentType;
    
    @DatabaseField(columnName = COLUMN_HOST)
	private String host;

    @DatabaseField(columnName = COLUMN_SHOW_THUMBNAIL)
    private boolean showThumbnail;
    
	@Override
	public Object getId() {
		return getRowId();
	}
	
	@Override
	public void setId(Object id) {
		setRowId((String) id);
	}

	/**
	 * A missing PartID, FileName, FileNameShow, FileSize, URLFileName or ContentType key throws
	 * JSONException to the caller, while FileId and ShowThumbnail are optional.
	 */
	public Attach(final JSONObject jobj, final String host, final MailMessageContent mailMessageContent) throws JSONException {
		messageContent = mailMessageContent;
		this.host = host;
		partId = jobj.getString("PartID");
		fileId = null;
		// FileId may be absent: the exception is printed and fileId stays null.
		try{
			fileId = jobj.getString("FileId");
		} catch(JSONException ignored){
            ignored.printStackTrace();
		}
		fileName = jobj.getString("FileName");
		// An empty FileName falls back to the Subject key, which is then required.
		if(fileName.equals("")){
			fileName = jobj.getString("Subject");
		}
		if (fileName != null) {
			fileName = HtmlParser.normalizeString(fileName);
		}
		showName = jobj.getString("FileNameShow");
        if (showName != null) {
            showName = HtmlParser.normalizeString(showName);
        }
		size = jobj.getString("FileSize");
		urlName = jobj.getString("URLFileName");
		contentType = jobj.getString("ContentType");

        // Thumbnails are turned on only by a present, non-null value of 1; anything else leaves
        // the default of false.
        if (!jobj.isNull("ShowThumbnail") && jobj.getInt("ShowThumbnail") == 1){
            showThumbnail = true;
        }

	}

	/**
	 * for ORM lite 
	 */
	public Attach(){ }

	public MailMessageContent getMessageContent() {
		return messageContent;
	}
	
	/**
	 * Needs messageContent to be set, since it is dereferenced directly.
	 */
	public String getMessageContentId(){
		return messageContent.getId();
	}

	public String getPartId() {
		return partId;
	}
	public String getFileId(){
		return fileId;
	}

	@Override
	public String getDisplayName() {
		return fileName;
	}

	public String getFileName() {
		return getDisplayName();
	}
	
	public String getSizeString(){
		return size;
	}

	public String getUrlFileName() {
		return urlName;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * Formats the byte count from getSize for display through FileHelper.
	 */
	public String getSizeText(Context ctx) {
		return formatSize((int) getSize(), ctx);
	}

	public static String formatSize(long size, Context ctx) {
		return FileHelper.formatFileSize(ctx,size);
	}

    @Override
    public long getSize() {
        // Example: a size of "12" gives 12 * 1024 = 12288 bytes, and a null or non-numeric string
        // gives 0.
        int res = 0;
        if (size != null) {
            try {
                res = Integer.parseInt(size);
                res *= 1024;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

	public String getRowId() {
		return partId;
	}

	public void setRowId(String id) {
		this.partId = id;
	}
	
	public String getHost() {
		return host;
	}

    public boolean isShowThumbnail() {
        return showThumbnail;
    }

    /**
     * Builds on the scheme and host that PreferenceUriBuilder reads under the "attach_preview"
     * key, with the path cgi-bin/readmsg/thumbnail.jpg. The px parameter takes the larger side, so
     * w 200 and h 120 give px=200.
     */
    public static String buildThumbnailUrl(Context ctx, String attachId, int h, int w) {

        Uri mUriBase = new PreferenceUriBuilder(ctx, "attach_preview", R.string.attach_preview_default_scheme,
                R.string.attach_preview_default_host).getUriBuilder().appendPath("cgi-bin").appendPath("readmsg")
                .appendEncodedPath("thumbnail.jpg").build();
        Uri.Builder uriBuilder = mUriBase.buildUpon();
        uriBuilder.appendQueryParameter("id", attachId);
        uriBuilder.appendQueryParameter("mode", "attachment");
        uriBuilder.appendQueryParameter("channel", "");
        uriBuilder.appendQueryParameter("preview", String.valueOf(1));
        uriBuilder.appendQueryParameter("full", String.valueOf(1));
        uriBuilder.appendQueryParameter("px", String.valueOf(Math.max(w, h)));
        uriBuilder.appendQueryParameter("exif", String.valueOf(1));

        return uriBuilder.build().toString();
    }

	public void setMessageContent(MailMessageContent messageContent) {
		this.messageContent = messageContent;
	}
}
