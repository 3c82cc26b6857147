package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ru.pelraro.Log;

/**
 * Memory cache of drawables (with their expiry) over a disk cache: image files in the cache
 * directory, one image_parameters row each in DiskCacheContentProvider. Retained, so the memory
 * cache outlives activity restarts.
 */
@Log.LogConfig(level = Log.Level.D, tag = "ImageCacheFragment")
public class ImageCacheFragment extends Fragment {

    private static final Log LOG = Log.forClass(ImageCacheFragment.class);
    private static final String TAG = "ImageCacheFragment";

    private final ImageCacheFragmentParams params;
    private final Set<SoftReference<Bitmap>> reusableBitmaps = new HashSet<SoftReference<Bitmap>>();
    private final LruCache<String, Entry> memoryCache;

    public ImageCacheFragment(ImageCacheFragmentParams params) {
        this.params = params;
        // The limit and sizeOf are both in kilobytes.
        memoryCache = new LruCache<String, Entry>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Entry entry) {
                // At least 1 KB per entry, so tiny bitmaps still count. E.g. 90x90 at 4 bytes a
                // pixel is 32400 bytes, or 31 KB.
                return Math.max(1, entry.drawable.getBitmap().getByteCount() / 1024);
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Entry oldValue, Entry newValue) {
                // Reference-counted drawables are only unmarked; their bitmaps never enter the
                // reuse set. Other bitmaps are offered for reuse only when evicted, not when
                // removed or replaced. evictAll counts as eviction, so clear, close and reset fill
                // the set.
                if (oldValue.drawable instanceof ReferenceCountable) {
                    ((ReferenceCountable) oldValue.drawable).markCached(false);
                } else if (evicted) {
                    // Every access to reusableBitmaps holds its lock.
                    synchronized (reusableBitmaps) {
                        reusableBitmaps.add(new SoftReference<Bitmap>(oldValue.drawable.getBitmap()));
                    }
                }
            }
        };
        // Retained, so the memory cache survives configuration changes.
        setRetainInstance(true);
    }

    public static ImageCacheFragment findOrCreateCache(FragmentManager fragmentManager, ImageCacheFragmentParams params) {
        // One instance per fragment manager under TAG. When it already exists, the params given
        // here are ignored.
        ImageCacheFragment fragment = (ImageCacheFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new ImageCacheFragment(params);
            // Allows a call after state is saved. findFragmentByTag sees the new fragment only
            // once the transaction has run.
            fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        }
        return fragment;
    }

    public void init() {
        // The write path creates the directory again before each file.
        params.diskCacheDir.mkdirs();
    }

    /**
     * Files are written completely when added, so there is nothing buffered to write out.
     */
    public void flush() {
    }

    /**
     * Drops the memory cache; the disk rows and files stay (they may be being migrated).
     */
    public void clear() {
        memoryCache.evictAll();
    }

    public void close() {
        memoryCache.evictAll();
    }

    /**
     * For a cache database that was just created or emptied: drops the memory cache and the image
     * files no row refers to any more. Must not touch the database, as it runs inside its open.
     */
    public void reset() {
        memoryCache.evictAll();
        // listFiles gives null when the directory is missing or unreadable.
        File[] files = params.diskCacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public BitmapDrawable getBitmapFromMemCache(String key) {
        Entry entry = memoryCache.get(key);
        // A hit moves the entry to most recently used.
        return entry == null ? null : entry.drawable;
    }

    public Date getExpiredDate(String key) {
        Entry entry = memoryCache.get(key);
        return entry == null ? null : entry.expiredDate;
    }

    public void addBitmapToCache(String key, BitmapDrawable drawable, Date expiredDate) {
        if (drawable instanceof ReferenceCountable) {
            ((ReferenceCountable) drawable).markCached(true);
        }
        memoryCache.put(key, new Entry(drawable, expiredDate));
    }

    /**
     * Makes the memory entry kept under from available under to instead.
     */
    public void mapKey(String from, String to) {
        // remove unmarks a reference-counted drawable, and addBitmapToCache marks it again under
        // the new key.
        Entry entry = memoryCache.remove(from);
        if (entry != null) {
            addBitmapToCache(to, entry.drawable, entry.expiredDate);
        }
    }

    /**
     * Caches in memory and writes the image to a file recorded in the avatar's row.
     */
    public void addAvatarToCache(AccountInfo data, BitmapDrawable drawable, Context context) {
        // Memory first, so the image is served even if the file write fails.
        addBitmapToCache(data.getCacheKey(), drawable, data.getExpiredDate());
        File file = new File(params.diskCacheDir, data.getCacheKey());
        OutputStream out = null;
        try {
            params.diskCacheDir.mkdirs();
            out = new FileOutputStream(file);
            // JPEG at quality 100; any alpha channel is lost.
            drawable.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, out);
            // The path and row are saved only when compressing did not throw.
            data.setFilePath(file.getAbsolutePath());
            data.save(context);
        } catch (IOException e) {
            LOG.error("addAvatarToCache " + data.toDebugString(), e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops the avatar from memory and deletes its file and row.
     */
    public void removeAvatar(AccountInfo data) {
        // The file path is looked up from the row, so the row must be deleted last.
        memoryCache.remove(data.getCacheKey());
        String path = getFilePath(data.getCacheKey());
        if (path != null) {
            new File(path).delete();
        }
        params.context.getContentResolver().delete(itemUri(data.getCacheKey()), null, null);
    }

    public Bitmap getBitmapFromDiskCache(String key) {
        String path = getFilePath(key);
        // No row, or a row whose file is gone, both give null.
        if (path == null || !new File(path).exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Mutable, so the bitmap can later be reused; findReusableBitmap skips immutable ones.
        options.inMutable = true;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * A bitmap dropped from the memory cache that can take a decode with these options in place,
     * or null.
     */
    public Bitmap findReusableBitmap(BitmapFactory.Options options) {
        // This is the size after sampling. E.g. 360x360 with inSampleSize 4 needs 90*90*4 = 32400
        // bytes, assuming 4 bytes a pixel.
        int width = options.outWidth / Math.max(1, options.inSampleSize);
        int height = options.outHeight / Math.max(1, options.inSampleSize);
        synchronized (reusableBitmaps) {
            Iterator<SoftReference<Bitmap>> iterator = reusableBitmaps.iterator();
            while (iterator.hasNext()) {
                Bitmap bitmap = iterator.next().get();
                if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()) {
                    iterator.remove();
                } else if (width * height * 4 <= bitmap.getAllocationByteCount()) {
                    iterator.remove();
                    return bitmap;
                }
            }
        }
        return null;
    }

    private String getFilePath(String key) {
        Cursor c = params.context.getContentResolver().query(itemUri(key), new String[]{AccountInfo.COLUMN_DATA}, null, null, null);
        try {
            // Only the first row is read; with no row the result is null.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private static Uri itemUri(String key) {
        // The key is the last path segment under CONTENT_URI.
        return AccountInfo.CONTENT_URI.buildUpon().appendPath(key).build();
    }

    private static class Entry {
        final BitmapDrawable drawable;
        final Date expiredDate;

        Entry(BitmapDrawable drawable, Date expiredDate) {
            this.drawable = drawable;
            this.expiredDate = expiredDate;
        }
    }

    public static class ImageCacheFragmentParams {
        private final Context context;
        private final File diskCacheDir;
        /**
         * In kilobytes; the default is 5 MB.
         */
        private int memCacheSize = 5 * 1024;

        public ImageCacheFragmentParams(Context context, String uniqueName) {
            // The application context, so the retained params do not keep an activity alive.
            this.context = context.getApplicationContext();
            diskCacheDir = new File(context.getCacheDir(), uniqueName);
        }

        /**
         * Memory cache size as a share of the heap limit, e.g. 0.25f.
         */
        public void setCacheSizeRatio(float ratio) {
            // E.g. 0.25 with a 64 MB heap limit is 0.25 * 67108864 / 1024 = 16384 KB.
            memCacheSize = Math.round(ratio * Runtime.getRuntime().maxMemory() / 1024);
        }
    }
}
