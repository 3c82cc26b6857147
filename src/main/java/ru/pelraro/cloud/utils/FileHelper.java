/*
 * Static helpers for a file browser: they sort files into numeric category codes by extension,
 * pick icons for those codes, format sizes, open or share files, and find storage volumes.
 * Extensions resolve first through the platform MimeTypeMap and then through two fixed tables
 * filled once in the static initializer. getFileCategory produces codes that setIconForCategory
 * turns into cached bitmaps. openFile and shareUri hand files to other apps as content URIs under
 * one fixed authority, with read permission granted on the intent, and openFile falls back to
 * sharing when viewing fails. getStorageVolumes intersects two system mount listings, and
 * getStoragePaths builds DCIM paths from its result.
 */
package ru.pelraro.cloud.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import com.my.mail.R;
import ru.pelraro.cloud.models.snapshot.CloudFile;

public class FileHelper {
	/**
	 * Map key that getStorageVolumes gives the first storage volume it keeps; volumes after the
	 * second get this label plus an underscore and their index, e.g. sdCard_2.
	 */
	public static final String SD_CARD_LABEL = "sdCard";
	/**
	 * Key that getStorageVolumes gives the second volume it keeps.
	 */
	public static final String EXTERNAL_SD_CARD_LABEL = "externalSdCard";
	
	/**
	 * Binary units (2^30, 2^20, 2^10) are held as double so formatFileSize divides without integer
	 * truncation, e.g. 1536 / 1024 gives 1.5.
	 */
	private static final double BYTES_PER_GB = 1073741824;
	private static final double BYTES_PER_MB = 1048576;
	private static final double BYTES_PER_KB = 1024;
	
	// Extension to file category code (5 document, 6 spreadsheet, 7 presentation, 8 pdf, 9 archive, 10 html, 3 video)
	private static final Map<String, Integer> EXTENSION_CATEGORIES = new HashMap<String, Integer>();
	/**
	 * MIME types that openFile uses only when MimeTypeMap returns no type for the extension.
	 */
	private static final Map<String, String> EXTENSION_MIME_OVERRIDES = new HashMap<String, String>();
	
	static {
		// Filled once at class load and only read afterwards. Every OpenDocument extension,
		// including the spreadsheet ods and the presentation odp, carries code 5. The table is
		// consulted only after MimeTypeMap gives no image, audio, video or plain-text type.
		EXTENSION_CATEGORIES.put("ppt", 7);
		EXTENSION_CATEGORIES.put("pot", 7);
		EXTENSION_CATEGORIES.put("pps", 7);
		EXTENSION_CATEGORIES.put("ppa", 7);
		EXTENSION_CATEGORIES.put("pptx", 7);
		EXTENSION_CATEGORIES.put("potx", 7);
		EXTENSION_CATEGORIES.put("ppsx", 7);
		EXTENSION_CATEGORIES.put("ppam", 7);
		EXTENSION_CATEGORIES.put("pptm", 7);
		EXTENSION_CATEGORIES.put("potm", 7);
		EXTENSION_CATEGORIES.put("ppsm", 7);
		EXTENSION_CATEGORIES.put("xls", 6);
		EXTENSION_CATEGORIES.put("xlt", 6);
		EXTENSION_CATEGORIES.put("xla", 6);
		EXTENSION_CATEGORIES.put("xlsx", 6);
		EXTENSION_CATEGORIES.put("xltx", 6);
		EXTENSION_CATEGORIES.put("xlsm", 6);
		EXTENSION_CATEGORIES.put("xltm", 6);
		EXTENSION_CATEGORIES.put("xlam", 6);
		EXTENSION_CATEGORIES.put("xlsb", 6);
		EXTENSION_CATEGORIES.put("doc", 5);
		EXTENSION_CATEGORIES.put("dot", 5);
		EXTENSION_CATEGORIES.put("docx", 5);
		EXTENSION_CATEGORIES.put("dotx", 5);
		EXTENSION_CATEGORIES.put("docm", 5);
		EXTENSION_CATEGORIES.put("dotm", 5);
		EXTENSION_CATEGORIES.put("odt", 5);
		EXTENSION_CATEGORIES.put("fodt", 5);
		EXTENSION_CATEGORIES.put("odp", 5);
		EXTENSION_CATEGORIES.put("fodp", 5);
		EXTENSION_CATEGORIES.put("ods", 5);
		EXTENSION_CATEGORIES.put("fods", 5);
		EXTENSION_CATEGORIES.put("odg", 5);
		EXTENSION_CATEGORIES.put("fodg", 5);
		EXTENSION_CATEGORIES.put("pdf", 8);
		EXTENSION_CATEGORIES.put("htm", 10);
		EXTENSION_CATEGORIES.put("html", 10);
		EXTENSION_CATEGORIES.put("mth", 10);
		EXTENSION_CATEGORIES.put("mhtml", 10);
		EXTENSION_CATEGORIES.put("zip", 9);
		EXTENSION_CATEGORIES.put("tar", 9);
		EXTENSION_CATEGORIES.put("7z", 9);
		EXTENSION_CATEGORIES.put("rar", 9);
		EXTENSION_CATEGORIES.put("iso", 9);
		EXTENSION_CATEGORIES.put("dmg", 9);
		EXTENSION_CATEGORIES.put("bzip", 9);
		EXTENSION_CATEGORIES.put("bz2", 9);
		EXTENSION_CATEGORIES.put("gz", 9);
		EXTENSION_CATEGORIES.put("a", 9);
		EXTENSION_CATEGORIES.put("ar", 9);
		EXTENSION_CATEGORIES.put("cpio", 9);
		EXTENSION_CATEGORIES.put("shar", 9);
		EXTENSION_CATEGORIES.put("lbr", 9);
		EXTENSION_CATEGORIES.put("mar", 9);
		EXTENSION_CATEGORIES.put("f", 9);
		EXTENSION_CATEGORIES.put("lz", 9);
		EXTENSION_CATEGORIES.put("lzma", 9);
		EXTENSION_CATEGORIES.put("lzo", 9);
		EXTENSION_CATEGORIES.put("rz", 9);
		EXTENSION_CATEGORIES.put("sfark", 9);
		EXTENSION_CATEGORIES.put("xz", 9);
		EXTENSION_CATEGORIES.put("z", 9);
		EXTENSION_CATEGORIES.put("infl", 9);
		EXTENSION_CATEGORIES.put("s7z", 9);
		EXTENSION_CATEGORIES.put("ace", 9);
		EXTENSION_CATEGORIES.put("afa", 9);
		EXTENSION_CATEGORIES.put("apk", 9);
		EXTENSION_CATEGORIES.put("arc", 9);
		EXTENSION_CATEGORIES.put("arj", 9);
		EXTENSION_CATEGORIES.put("ba", 9);
		EXTENSION_CATEGORIES.put("bh", 9);
		EXTENSION_CATEGORIES.put("cab", 9);
		EXTENSION_CATEGORIES.put("cfs", 9);
		EXTENSION_CATEGORIES.put("dar", 9);
		EXTENSION_CATEGORIES.put("dd", 9);
		EXTENSION_CATEGORIES.put("gca", 9);
		EXTENSION_CATEGORIES.put("ha", 9);
		EXTENSION_CATEGORIES.put("hki", 9);
		EXTENSION_CATEGORIES.put("ice", 9);
		EXTENSION_CATEGORIES.put("j", 9);
		EXTENSION_CATEGORIES.put("kgb", 9);
		EXTENSION_CATEGORIES.put("lzh", 9);
		EXTENSION_CATEGORIES.put("lha", 9);
		EXTENSION_CATEGORIES.put("lzx", 9);
		EXTENSION_CATEGORIES.put("pak", 9);
		EXTENSION_CATEGORIES.put("partimg", 9);
		EXTENSION_CATEGORIES.put("paq6", 9);
		EXTENSION_CATEGORIES.put("paq7", 9);
		EXTENSION_CATEGORIES.put("paq8", 9);
		EXTENSION_CATEGORIES.put("pea", 9);
		EXTENSION_CATEGORIES.put("pim", 9);
		EXTENSION_CATEGORIES.put("pit", 9);
		EXTENSION_CATEGORIES.put("qda", 9);
		EXTENSION_CATEGORIES.put("rk", 9);
		EXTENSION_CATEGORIES.put("sda", 9);
		EXTENSION_CATEGORIES.put("sea", 9);
		EXTENSION_CATEGORIES.put("sen", 9);
		EXTENSION_CATEGORIES.put("sfx", 9);
		EXTENSION_CATEGORIES.put("sqz", 9);
		EXTENSION_CATEGORIES.put("wim", 9);
		EXTENSION_CATEGORIES.put("xar", 9);
		EXTENSION_CATEGORIES.put("xp3", 9);
		EXTENSION_CATEGORIES.put("yz1", 9);
		EXTENSION_CATEGORIES.put("zipx", 9);
		EXTENSION_CATEGORIES.put("zoo", 9);
		EXTENSION_CATEGORIES.put("zz", 9);
		EXTENSION_CATEGORIES.put("mkv", 3);
		EXTENSION_CATEGORIES.put("m2t", 3);
		EXTENSION_CATEGORIES.put("m2ts", 3);
		EXTENSION_CATEGORIES.put("mts", 3);
		
		EXTENSION_MIME_OVERRIDES.put("mkv", "video/x-matroska");
		EXTENSION_MIME_OVERRIDES.put("m2t", "video/MP2T");
		EXTENSION_MIME_OVERRIDES.put("m2ts", "video/MP2T");
		EXTENSION_MIME_OVERRIDES.put("mts", "video/avchd");
		EXTENSION_MIME_OVERRIDES.put("apk", "application/vnd.android.package-archive");
	}
	
	/**
	 * Resolves a file URI to its path directly, and a content URI by reading the MediaStore DATA
	 * column of the first row the resolver returns. The result stays null for any other scheme,
	 * for providers without that column, and for an empty cursor.
	 */
	public static String getPathFromUri(Context context, Uri uri) {
        String result = null;
        String scheme = uri.getScheme();
        
        if (scheme.equals("file")) {
        	// The full file path is returned.
        	result = uri.getPath();
        } else if (scheme.equals("content")) {
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            
            // getColumnIndex gives -1 when the provider has no DATA column, and moveToFirst fails
            // on an empty cursor; either way nothing is read, but the cursor is still closed
            // below.
            if (column_index >= 0 && cursor.moveToFirst()) {
                result = cursor.getString(column_index);
            }
            
            cursor.close();
        }
        
        return result;
    }

    public static String toHexString(byte[] bytes) {
    	return HexBytes.toHex(bytes);
    }
    
    /**
     * Opens the file at an absolute path in a viewer app by sending ACTION_VIEW for a content URI
     * built from the fixed authority plus the path. The MIME type comes from MimeTypeMap, then
     * from EXTENSION_MIME_OVERRIDES, and stays null if neither knows the extension; e.g.
     * /x/clip.MKV lowercases to mkv and, when the platform has no entry, gets video/x-matroska.
     */
    public static void openFile(Context context, String path) {
    	try {
	        MimeTypeMap mime = MimeTypeMap.getSingleton();
	        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(Uri.fromFile(new File(path)).toString()));
	        
	        if (extension != null) {
	        	// Both lookup tables are keyed in lowercase, so the extension is lowered before
	        	// either lookup.
	        	extension = extension.toLowerCase();
	        	
		        String type = mime.getMimeTypeFromExtension(extension);
		        
		        if (type == null) {
		        	type = EXTENSION_MIME_OVERRIDES.get(extension);
		        }
	        	
		        Intent intent = new Intent();
		        intent.setAction(android.content.Intent.ACTION_VIEW);
		        intent.setDataAndType(Uri.parse("content://ru.pelraro.cloud.filestructure" + path), type);
		        // Lets the receiving app read through the content provider without holding its own
		        // permission on it.
		        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		        context.startActivity(intent);
	        } else {
	        	shareUri(context, Uri.parse("content://ru.pelraro.cloud.filestructure" + path + "."));
	        }
    	} catch (Exception e) {
    		// Any failure above, such as startActivity finding no app for the view intent, falls
    		// back to the share chooser for the same content URI.
    		e.printStackTrace();
    		
    		shareUri(context, Uri.parse("content://ru.pelraro.cloud.filestructure" + path));
    	}
    }
    
    public static void shareFile(Context context, File file) {
    	try {
	        Intent intent = new Intent();
	        intent.setAction(android.content.Intent.ACTION_SEND);
	        intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
	        intent.setType("*/*");
	        context.startActivity(Intent.createChooser(intent, context.getResources().getText(R.string.share_via)));
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Sends the URI as an ACTION_SEND stream of wildcard type through a chooser titled by the
     * share_via string, granting read access on it. Exceptions are printed and swallowed, so
     * callers get no failure signal.
     */
    public static void shareUri(Context context, Uri uri) {
    	try {
	        Intent intent = new Intent();
	        intent.setAction(android.content.Intent.ACTION_SEND);
	        intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
	        intent.setType("*/*");
	        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        context.startActivity(Intent.createChooser(intent, context.getResources().getText(R.string.share_via)));
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
	
	/**
	 * Joins the formatted size and the date with a slash, e.g. a size of 2048 gives "2.00 " plus
	 * the kilobyte label, then a slash, then the date in the pattern shown.
	 */
	public static String formatSizeWithDate(Context context, long size, Date date) {
		return formatFileSize(context, size) + "/" + DateFormat.format("yyyy MMM dd kk:mm", date);
	}
    
    /**
     * Picks the largest binary unit the size reaches and prints two decimals in it, or prints the
     * raw count below 1024; unit labels come from string resources. For example, 1536 gives "1.50
     * " plus the kilobyte label, and 1073741824 gives "1.00 " plus the gigabyte label.
     * String.format uses the default locale, so the decimal separator can be a comma; zero and
     * negative sizes take the byte branch.
     */
    public static String formatFileSize(Context context, long size) {
		StringBuilder sb = new StringBuilder();
		
		if (size >= BYTES_PER_GB) {
			sb.append(String.format("%.02f ", size / BYTES_PER_GB));
			sb.append(context.getString(R.string.file_size_gb));
		} else if (size >= BYTES_PER_MB) {
			sb.append(String.format("%.02f ", size / BYTES_PER_MB));
			sb.append(context.getString(R.string.file_size_mb));
		} else if (size >= BYTES_PER_KB) {
			sb.append(String.format("%.02f ", size / BYTES_PER_KB));
			sb.append(context.getString(R.string.file_size_kb));
		} else {
			sb.append(size);
			sb.append(" ");
			sb.append(context.getString(R.string.file_size_b));
		}
		
		return sb.toString();
	}
    
    // Returns 1 image, 2 audio, 3 video, 4 plain text, else the extension table's code or 0
    public static int getFileCategory(String name) {
    	// The argument goes straight to MimeTypeMap and the table as an extension, so callers pass
    	// only the extension, e.g. "pdf" rather than "a.pdf"; lowering it makes the lookup
    	// case-insensitive.
    	name = name.toLowerCase();
    	
    	int type = 0;
    	
    	if (name == null) {
    		type = 0;
    	} else {
	    	// MimeTypeMap decides codes 1 to 4; other MIME types, such as application/pdf or
	    	// text/html, leave type at 0.
	    	String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.toLowerCase());
	    	
	    	if (mimeType != null) {
	    		if (mimeType.startsWith("image/")) {
	    			type = 1;
	    		} else if (mimeType.startsWith("audio/")) {
	    			type = 2;
	    		} else if (mimeType.startsWith("video/")) {
	    			type = 3;
	    		} else if (mimeType.equalsIgnoreCase("text/plain")) {
	    			type = 4;
	    		}
	    	}
	    	
	    	// The fixed table is read only when no code came from the MIME type: "pdf" then yields
	    	// 8 and "html" yields 10, while "txt" already got 4 from text/plain. Unknown
	    	// extensions stay 0.
	    	if (type == 0) {
	    		Integer category = EXTENSION_CATEGORIES.get(name);
	    		
	    		if (category != null) {
	    			type = category.intValue();
	    		}
	    	}
    	}
    	
    	return type;
    }
    
    /**
     * Deletes children before their directory, since File.delete fails on a non-empty directory;
     * the boolean result of delete is not acted on.
     */
    public static void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (String child : fileOrDirectory.list()) {
                deleteRecursively(new File(fileOrDirectory, child));
            }
        }

        if (!fileOrDirectory.delete()) {
        	
        }
    }
    
    /**
     * Two nulls count as equal and one null as unequal. Otherwise ByteBuffer.equals compares the
     * wrapped arrays element by element over their full length, so arrays of different lengths
     * differ.
     */
    public static boolean areByteArraysEqual(byte[] bytes1, byte[] bytes2) {
    	boolean isEqual = false;
    	
    	if (bytes1 == null) {
    		if (bytes2 == null) {
    			isEqual = true;
    		}
    	} else if (bytes2 == null) {
    		
    	} else {
    		isEqual = ByteBuffer.wrap(bytes1).equals(ByteBuffer.wrap(bytes2));
    	}
    	
    	return isEqual;
    }
    
    /**
     * Turns the extension into a category code with getFileCategory and draws that category's
     * icon, exactly as setIconByExtension does.
     */
    public static void setIconForExtension(Resources res, ImageView imageView, String name) {
    	setIconForCategory(res, imageView, getFileCategory(name));
    }
    
    /**
     * Sets a cached bitmap for the category code, drawn centred without scaling. Codes 1 to 9 have
     * their own icons and 1000 shows a folder; any other code, including 0 and html's 10, shows
     * the unknown-file icon.
     */
    public static void setIconForCategory(Resources res, ImageView imageView, int category) {
    	imageView.setScaleType(ImageView.ScaleType.CENTER);
    	
    	switch (category) {
	    	case 1:
	    		imageView.setImageBitmap(BitmapCache.getBitmap(res, R.drawable.image_file));
	    		break;
	    	case 2:
	    		imageView.setImageBitmap(BitmapCache.getBitmap(res, R.drawable.sound_file));
	        	break;
	    	case 3:
	    		imageView.setImageBitmap(BitmapCache.getBitmap(res, R.drawable.video_file));
	        	break;
	    	case 4:
	    		imageView.setImageBitmap(BitmapCache.getBitmap(res, R.drawable.text_file));
	        	break;
	    	case 5:
	    		imageView.setImageBitmap(BitmapCache.getBitmap(res, R.drawable.doc_file));
	        	break;
			case 6:
				imageView.setImageBitmap(BitmapCache.getBitmap(res, R.drawable.excel_file));
	        	break;
			case 7:
				imageView.setImageBitmap(BitmapCache.getBitmap(res, R.drawable.ppt_file));
	        	break;
			case 8:
				imageView.setImageBitmap(BitmapCache.getBitmap(res, R.drawable.pdf_file));
	        	break;
			case 9:
				imageView.setImageBitmap(BitmapCache.getBitmap(res, R.drawable.zip_file));
	        	break;
	        case 1000:
	            imageView.setImageBitmap(BitmapCache.getBitmap(res, R.drawable.folder));
	    		break;
	        default:
	        	imageView.setImageBitmap(BitmapCache.getBitmap(res, R.drawable.unknown_file));
	    		break;
    	}
    }
    /**
     * Same as setIconForExtension; it also routes through setIconForCategory, not
     * setIconByCategory.
     */
    public static void setIconByExtension(Resources res, ImageView imageView, String name) {
        setIconForCategory(res, imageView, getFileCategory(name));
    }
    /**
     * Same mapping as setIconForCategory, except that 1000 has no case here, so a folder code gets
     * the unknown-file icon.
     */
    public static void setIconByCategory(Resources res, ImageView imageView, int category) {
        imageView.setScaleType(ImageView.ScaleType.CENTER);

        switch (category) {
            case 1:
                imageView.setImageBitmap(BitmapCache.getBitmap(res, R.drawable.image_file));
                break;
            case 2:
                imageView.setImageBitmap(BitmapCache.getBitmap(res, R.drawable.sound_file));
                break;
            case 3:
                imageView.setImageBitmap(BitmapCache.getBitmap(res, R.drawable.video_file));
                break;
            case 4:
                imageView.setImageBitmap(BitmapCache.getBitmap(res, R.drawable.text_file));
                break;
            case 5:
                imageView.setImageBitmap(BitmapCache.getBitmap(res, R.drawable.doc_file));
                break;
            case 6:
                imageView.setImageBitmap(BitmapCache.getBitmap(res, R.drawable.excel_file));
                break;
            case 7:
                imageView.setImageBitmap(BitmapCache.getBitmap(res, R.drawable.ppt_file));
                break;
            case 8:
                imageView.setImageBitmap(BitmapCache.getBitmap(res, R.drawable.pdf_file));
                break;
            case 9:
                imageView.setImageBitmap(BitmapCache.getBitmap(res, R.drawable.zip_file));
                break;
            default:
                imageView.setImageBitmap(BitmapCache.getBitmap(res, R.drawable.unknown_file));
                break;
        }
    }

    /**
     * Finds writable storage directories and returns them keyed by label. A mount point is kept
     * only if it appears both among vold block-device mounts in /proc/mounts and among dev_mount
     * entries in vold.fstab. /mnt/sdcard is seeded into both lists, so it always passes that test.
     * Survivors that exist, are directories and are writable are then de-duplicated by a signature
     * of their listing. If none remain, the default external storage directory is used.
     */
    public static Map<String, File> getStorageVolumes() {
        Map<String, File> paths = new HashMap<String, File>(10);
        
        List<String> pathsFromMount = new ArrayList<String>(10);
        List<String> pathsFromVold = new ArrayList<String>(10);
        
        pathsFromMount.add("/mnt/sdcard");
        pathsFromVold.add("/mnt/sdcard");
        
        // Collect vold mount points from /proc/mounts
        try {
            File mountFile = new File("/proc/mounts");
            
            if (mountFile.exists()) {
                Scanner scanner = new Scanner(mountFile);
                
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    
                    // In /proc/mounts the second space-separated field is the mount point, e.g.
                    // "/dev/block/vold/179:1 /mnt/extSdCard vfat" yields /mnt/extSdCard;
                    // /mnt/sdcard is skipped because it was already seeded.
                    if (line.startsWith("/dev/block/vold/")) {
                        String[] lineElements = line.split(" ");
                        String element = lineElements[1];

                        if (!element.equals("/mnt/sdcard")) {
                        	pathsFromMount.add(element);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Collect mount points from the vold config
        try {
        	File voldFile = new File("/system/etc/vold.fstab");
        	
            if (voldFile.exists()) {
                Scanner scanner = new Scanner(voldFile);
                
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();

                    // In vold.fstab the third field of a dev_mount line is the mount point, and
                    // everything from a colon onward is cut off, e.g. "/mnt/sdcard:auto" becomes
                    // /mnt/sdcard.
                    if (line.startsWith("dev_mount")) {
                        String[] lineElements = line.split(" ");
                        String element = lineElements[2];

                        if (element.contains(":")) {
                            element = element.substring(0, element.indexOf(":"));
                        }

                        if (!element.equals("/mnt/sdcard")) {
                        	pathsFromVold.add(element);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Keep only paths listed in both sources
        for (int i = 0; i < pathsFromMount.size(); ++i) {
            if (!pathsFromVold.contains(pathsFromMount.get(i))) {
            	pathsFromMount.remove(i--);
            }
        }
        
        pathsFromVold.clear();
        
        List<String> directoriesHashes = new ArrayList<String>(10);
        
        for (String iPath : pathsFromMount) {
            File iFile = new File(iPath);
            
            if (iFile.exists() && iFile.isDirectory() && iFile.canWrite()) {
                File[] files = iFile.listFiles();
                
                // The signature lists each child's name hash and length. Two mount points showing
                // the same contents, such as one volume mounted twice, produce equal signatures,
                // and only the first is kept.
                String iDirectoryHash = "[";
                
                if (files != null) {
	                for (File iContentInfo : files) {
	                    iDirectoryHash += iContentInfo.getName().hashCode() + ":" + iContentInfo.length() + ", ";
	                }
                }
                
                iDirectoryHash += "]";
                
                if (!directoriesHashes.contains(iDirectoryHash)) {
                	// Keys follow insertion count: first sdCard, second externalSdCard, then
                	// sdCard_2, sdCard_3 and so on.
                	String key = SD_CARD_LABEL + "_" + paths.size();
                	
                	if (paths.size() == 0) {
                		key = SD_CARD_LABEL;
                	} else if (paths.size() == 1) {
                		key = EXTERNAL_SD_CARD_LABEL;
                	}
                	
                    directoriesHashes.add(iDirectoryHash);
                    paths.put(key, iFile);
                }
            }
        }

        pathsFromMount.clear();

        // Fall back to the default external storage directory
        if (paths.isEmpty()) {
        	// This keeps the map from ever being empty, so getStoragePaths always gets at least
        	// one volume.
        	paths.put(SD_CARD_LABEL, Environment.getExternalStorageDirectory());
        }
        
        return paths;
    }
    
    /**
     * Builds DCIM folder paths: one per volume from getStorageVolumes, in the map's iteration
     * order, plus the default external storage DCIM in the last slot. With two volumes the array
     * has three entries: indices 0 and 1 for the volumes and 2 for the default.
     */
    public static String[] getStoragePaths() {
    	Map<String, File> mountedPaths = getStorageVolumes();
    	File defaultPath = Environment.getExternalStorageDirectory();
    	
    	int length = 0;
    	
    	if (mountedPaths != null && mountedPaths.size() > 0) {
    		length += mountedPaths.size();
    	}
    	
    	// Counting the default here reserves the last slot, so the volume loop fills indices 0 to
    	// size-1 and never reaches it.
    	if (defaultPath != null) {
    		length++;
    		defaultPath = new File(defaultPath, Environment.DIRECTORY_DCIM);
    	}
    	
    	String[] paths = null;
    	
    	if (length > 0) {
    		paths = new String[length];
    	}
    	
    	int index = 0;
    	
    	if (mountedPaths != null && mountedPaths.size() > 0) {
    		for (File file : mountedPaths.values()) {
    			paths[index] = CloudFile.joinPath(file.getAbsolutePath(), Environment.DIRECTORY_DCIM);
    			++index;
    		}
    	}
    	
    	if (defaultPath != null) {
    		paths[paths.length - 1] = defaultPath.getAbsolutePath();
    	}
    	
    	return paths;
    }
}
