/*
 * Static helpers that turn a JSON attachment array into Attach objects and manage where downloaded
 * attachments live on external storage. Files go under <external
 * cache>/attachments/<account>/<first parsed address>/<id>/, a directory that is created on demand
 * with a .nomedia marker. isAttachDownloaded looks in that directory for a file with the
 * attachment's name. A storage check (cache directory present, media mounted and writable) gates
 * directory creation. Helpers for copying files, numbering duplicate names and measuring free
 * space work alongside.
 */
package ru.pelraro.mailbox.attachments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.util.address.AddressParser;
import ru.pelraro.util.address.MailAddress;

public class AttachmentFiles {
	
	/**
	 * Directory of downloaded files 
	 */
    public static String downloadDir = "Download/";

    public static List<Attach> parseAttachments(final JSONArray attaches, final String host, final MailMessageContent mailMessageContent) {
        final List<Attach> attachs = new ArrayList<Attach>();
        // A null array counts as empty. An element that fails to parse is printed and skipped, so
        // the result can be shorter than the array.
        final int size = attaches == null ? 0 : attaches.length();
        for (int j = 0; j < size; j++) {
            try {
            	final JSONObject jobj = attaches.getJSONObject(j);
            	final Attach at = new Attach(jobj, host, mailMessageContent);
            		attachs.add(at);                
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return attachs;
    }
    
    public static boolean isAttachDownloaded(final Context context, final String account, final String folder, final Attach a) {
        // This call creates the directory if storage allows; null means storage is unavailable or
        // the directory could not be made.
        final String dir = getAttachmentDir(context, account, folder, a.getMessageContentId());
        if (dir == null) {
            return false;
        }
        final File dirFile = new File(dir);
        final File file = new File(dirFile, a.getFileName());
        // The canonical-path check turns down a name such as "../x" that resolves outside the
        // directory.
        return isInsideDir(dirFile, file) && file.exists();
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            final String base = dir.getCanonicalPath();
            final String path = file.getCanonicalPath();
            // The separator is added to the base before the prefix test so that a sibling such as
            // /a/bc does not count as inside /a/b.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Copies in 512 KB chunks and returns true only when every open, read, write and close
     * succeeded; on failure dest may be left partly written.
     */
    public static boolean copyFile(File source, File dest) {
        boolean result = false;
        FileInputStream fis = null;
        FileOutputStream fot = null;
        try {
            fis = new FileInputStream(source);
            try {
                fot = new FileOutputStream(dest);
                byte buffer[] = new byte[1024 * 512];
                int len;
                while ((len = fis.read(buffer)) != -1) {
                    fot.write(buffer, 0, len);
                }
            } finally {
                try {
                    if (fot != null) {
                        fot.close();
                    }
                } finally {
                    fis.close();
                }
            }
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String parseFirstField(final String from) {
        final MailAddress[] mailFrom = AddressParser.parse(from);
        // When nothing parses, the sender segment of the path is "".
        return mailFrom != null && mailFrom.length > 0 ? mailFrom[0].getAddress() : "";
    }

    private static String buildAttachmentPath(final String account, final String from, final String id) {
        final String parseFrom = parseFirstField(from);
        StringBuffer sb = new StringBuffer();
        sb.append(account).append("/").append(parseFrom).append("/").append(id).append("/");
        return sb.toString();
    }

    /**
     * Puts the index before the last dot: "report.pdf" with 2 gives "report(2).pdf", "notes" gives
     * "notes(2)", and "a.tar.gz" gives "a.tar(2).gz".
     */
    public static String appendIndexToName(final String originalName, int index) {
        String newName;
        int filenamePos = originalName.lastIndexOf(".");
        if (filenamePos != -1) {
            newName = originalName.substring(0,filenamePos) + "(" + index + ")" + originalName.substring(filenamePos,originalName.length());
        } else {
            newName = originalName + "(" + index + ")";
        }
        return newName;
    }

    public static String getAttachmentDir(final Context context, final String account, final String from, final String id) {
        String res = null;
        if(isStorageAvailable(context)) {
            StringBuffer sb = new StringBuffer();
            sb.append(getExternalCacheDirPath(context)).append("/attachments/");
            File attachDir = new File(sb.toString(), buildAttachmentPath(account, from, id));
            // The .nomedia file keeps media scanners from indexing attachment files; if creating
            // it fails, the error is printed and ignored.
            if (attachDir.exists() || attachDir.mkdirs()) {
                File nomedia = new File(attachDir, ".nomedia");
                if (!nomedia.exists()) {
                    try {
                        nomedia.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                res = attachDir.getAbsolutePath();
            }
        }

        return res;
    }

    public static boolean isStorageAvailable(Context context) {
         return !isExternalCacheUnavailable(context) && isExternalStorageWritable();
    }

    @SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private static boolean isExternalCacheUnavailable(Context context) {
        // From API 8 the app-specific external cache directory is checked; earlier versions check
        // the shared external storage root.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) ? context.getExternalCacheDir() == null : Environment.getExternalStorageDirectory() == null;
    }

    private static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }

    public static long getAvailableSpace(final Context context) {
        final StatFs stat = new StatFs(getExternalCacheDirPath(context));
        // Each factor is cast to long before multiplying, so block count times block size cannot
        // overflow int.
        return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
    }

    @SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private static String getExternalCacheDirPath(Context context) {
        // getAttachmentDir checks isStorageAvailable before calling this, because
        // getExternalCacheDir can return null.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? context.getExternalCacheDir().getAbsolutePath() : Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/ru.pelraro.mailapp/cache";
    }

}
