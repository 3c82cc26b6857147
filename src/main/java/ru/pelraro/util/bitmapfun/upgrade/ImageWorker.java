/*
 * Loads avatar bitmaps off the UI thread and delivers them to AvatarImageTarget callbacks. A
 * request is served first from the memory cache, if its entry has no expiry or has not yet
 * expired. Otherwise the request joins the BitmapWorkerTask already running for its cache key, or
 * a new task is started and registered in taskCache. The task waits while work is paused, then
 * tries the local address book, the disk cache and finally the subclass's processBitmap, and
 * writes the result back to the ImageCacheFragment. Views are tied to their task through the
 * AsyncDrawable placed on them, and results go only to views that still show that task's drawable.
 * Cache lifecycle work (init, flush, clear, close) runs on a background CacheActionTask.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.my.mail.R;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.pelraro.MailApplication;
import ru.pelraro.PreferenceUriBuilder;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxProfile;

public abstract class ImageWorker
{
    private static final String TAG = "ImageWorker";
    protected Resources resources;
    /**
     * Maps each cache key to its in-flight task, so that several views asking for the same key
     * share one task. Entries are removed by onPostExecute or onCancelled, but only while the
     * entry still points at that same task.
     */
    private final HashMap<String, BitmapWorkerTask> taskCache;
    /**
     * Action codes passed as the single parameter to CacheActionTask and dispatched in runAction.
     */
    private static final int ACTION_FLUSH = 0;
    private static final int ACTION_INIT = 1;
    private static final int ACTION_CLEAR = 2;
    private static final int ACTION_CLOSE = 3;
    /**
     * Placeholder bitmap shown while an avatar loads, and the image used when displayAvatarUrl has
     * no URL.
     */
    protected Bitmap loadingBitmap;
    private ImageCacheFragment cacheFragment;
    private ImageCacheFragment.ImageCacheFragmentParams cacheParams;
    /**
     * When true, resolveDrawable skips both the disk lookup and processBitmap, so running tasks
     * return null.
     */
    private boolean exitTasksEarly = false;

    /**
     * While this is true, doInBackground blocks on pauseWorkLock until setPauseWork(false) or
     * onCancelled calls notifyAll.
     */
    protected boolean pauseWork = false;
    private final Object pauseWorkLock = new Object();

    protected ImageWorker(Context context)
    {
        resources = context.getResources();
        taskCache = new HashMap<String, BitmapWorkerTask>();
    }

    /**
     * Passes a null loader, which reaches processBitmap unchanged.
     */
    public void loadImage(AccountInfo data, AvatarImageTarget imageTarget, int reqWidth, int reqHeight, Context context)
    {
        loadImageWithFetcher(data, imageTarget, reqWidth, reqHeight, null, context);
    }

    /**
     * Wraps the target's placeholder bitmap, or nothing when it has none, in an AsyncDrawable that
     * refers to the task. getBitmapWorkerTask later finds the task from the view through this
     * drawable, and both cancelPotentialWork and pruneCallbacks rely on it.
     */
    private void setLoadingDrawable(AvatarImageTarget imageTarget, BitmapWorkerTask task)
    {
        Bitmap bitmap = imageTarget.getBitmap();
        AsyncDrawable loadingDrawable = bitmap == null ? new AsyncDrawable(task) : new AsyncDrawable(resources, bitmap, task);
        imageTarget.getView().setImageDrawable(loadingDrawable);
    }

    /**
     * Does nothing for null data. A memory hit is used when no expiry is recorded or the expiry is
     * still in the future. For example, an entry expiring at 10:00 and requested at 10:05 falls
     * through and is reloaded, with the placeholder shown meanwhile.
     */
    public void loadImageWithFetcher(AccountInfo data, AvatarImageTarget imageTarget, int reqWidth, int reqHeight, AvatarLoader loader, Context context)
    {
        if (data != null)
        {
            if (cacheFragment != null)
            {
                BitmapDrawable value = cacheFragment.getBitmapFromMemCache(data.getCacheKey());
                if (value != null)
                {

                    Date expiredDate = cacheFragment.getExpiredDate(data.getCacheKey());

                    if (expiredDate != null && (new Date()).before(expiredDate))
                    {
                        imageTarget.onBitmapLoaded(value);
                        return;
                    } else if (expiredDate == null)
                    {
                        imageTarget.onBitmapLoaded(value);
                        return;
                    }
                }
            }

            // A false result means this view is already waiting on a task for the same key, so no
            // new work is started.
            if (cancelPotentialWork(data, imageTarget.getView()))
            {
                // A task for this key is already running. The view gets an AsyncDrawable that
                // points to that task and joins its callbacks instead of starting a duplicate
                // load.
                final BitmapWorkerTask task2 = taskCache.get(data.getCacheKey());
                if (task2 == null)
                {
                    final BitmapWorkerTask task = new BitmapWorkerTask(data, imageTarget, context, loader, reqWidth, reqHeight);
                    setLoadingDrawable(imageTarget, task);
                    // The task is registered before execution starts, so a request arriving right
                    // after this one finds it.
                    taskCache.put(data.getCacheKey(), task);
                    Log.d("AvatarBug", "mAsyncTaskCache.put size= " + taskCache.size());
                    // The thread-pool executor lets different keys load in parallel.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else
                {
                    setLoadingDrawable(imageTarget, task2);
                    task2.addCallback(imageTarget);
                }
            }
        }
    }

    /**
     * Runs synchronously on the calling thread, bypassing both the caches and the task map.
     */
    public Bitmap decodeBitmap(AccountInfo data, int reqWidth, int reqHeight, Context context)
    {
        return processBitmap(data, reqWidth, reqHeight, context, null);
    }

    protected abstract Bitmap processBitmap(AccountInfo data, int reqWidth, int reqHeight, Context context, AvatarLoader loader);

    public void setLoadingBitmap(Bitmap bitmap)
    {
        loadingBitmap = bitmap;
    }

    public void setLoadingResource(int resId)
    {
        loadingBitmap = BitmapFactory.decodeResource(resources, resId);
    }

    /**
     * Disk cache initialisation runs off the calling thread through CacheActionTask.
     */
    public void initCache(FragmentManager fragmentManager, ImageCacheFragment.ImageCacheFragmentParams cacheParams)
    {
        this.cacheParams = cacheParams;
        cacheFragment = ImageCacheFragment.findOrCreateCache(fragmentManager, this.cacheParams);
        new CacheActionTask().execute(ACTION_INIT);
    }

    public void initCacheForActivity(FragmentActivity activity, String uniqueName)
    {
        cacheParams = new ImageCacheFragment.ImageCacheFragmentParams(activity, uniqueName);
        cacheFragment = ImageCacheFragment.findOrCreateCache(activity.getSupportFragmentManager(), cacheParams);
        new CacheActionTask().execute(ACTION_INIT);
    }

    /**
     * Builds an ImageCacheFragment directly instead of finding or creating one through a
     * FragmentManager.
     */
    public void initCacheWithParams(ImageCacheFragment.ImageCacheFragmentParams cacheParams)
    {
        this.cacheParams = cacheParams;
        cacheFragment = new ImageCacheFragment(this.cacheParams);
        new CacheActionTask().execute(ACTION_INIT);
    }

    public void setExitTasksEarly(boolean exitTasksEarly)
    {
        this.exitTasksEarly = exitTasksEarly;
        // Unpausing wakes any task blocked in doInBackground, so it can reach the exitTasksEarly
        // checks.
        setPauseWork(false);
    }

    public ImageCacheFragment getCacheFragment()
    {
        return cacheFragment;
    }

    /**
     * Cancels whatever task the view shows, even if other views share that task. The task's
     * taskCache entry is dropped later by onCancelled.
     */
    public static void cancelWork(ImageView imageView)
    {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null)
        {
            bitmapWorkerTask.cancel(true);
        }
    }

    /**
     * Returns true when the caller should start or join work for data. If the view is waiting on a
     * different key, it is detached from that task. The old task is cancelled and removed from
     * taskCache only when no other view still waits on it.
     */
    public boolean cancelPotentialWork(AccountInfo data, ImageView imageView)
    {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null)
        {
            final AccountInfo bitmapData = bitmapWorkerTask.data;
            // Keys are compared with equals, so distinct AccountInfo objects with equal keys count
            // as the same request.
            if (!(bitmapData.getCacheKey().equals(data.getCacheKey())))
            {
                bitmapWorkerTask.removeCallback(imageView);
                if (!bitmapWorkerTask.hasCallbacks())
                {
                    Log.d("AvatarBug", "task.hasCallbacks() = false, data = " + bitmapWorkerTask.data);
                    bitmapWorkerTask.cancel(true);
                    taskCache.remove(bitmapWorkerTask.data.getCacheKey());
                }
            } else
            {
                // Нет необходимости останавливать старую задачу - та уже делает то, что нужно
                return false;
            }
        }
        return true;
    }

    /**
     * Cancels every pending task and empties the map. Removal goes through the iterator, which
     * avoids a ConcurrentModificationException.
     */
    public void clearTaskCache()
    {
        Iterator<Map.Entry<String, BitmapWorkerTask>> tasksIterator = taskCache.entrySet().iterator();
        while (tasksIterator.hasNext())
        {
            BitmapWorkerTask task = tasksIterator.next().getValue();
            if (task != null)
            {
                task.cancel(true);
            }
            tasksIterator.remove();
        }
    }

    /**
     * Returns null when the view is null, shows a drawable that is not a ParamsProvider, or its
     * weak task reference has been cleared.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView)
    {
        if (imageView != null)
        {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof ParamsProvider)
            {
                final BitmapWorkerTask bitmapWorkerTask = ((ParamsProvider) drawable).getParams();
                return bitmapWorkerTask;
            }
        }

        return null;
    }

    private BitmapDrawable createDrawable(Bitmap bitmap)
    {
        return SdkVersionCheck.hasHoneycomb() ? new BitmapDrawable(resources, bitmap) : new CountingBitmapDrawable(resources, bitmap);
    }

    /**
     * Placeholder drawable that links a view to its loading task. It holds the task only weakly,
     * so the view does not keep a finished task alive.
     */
    public static class AsyncDrawable extends BitmapDrawable implements ParamsProvider
    {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask)
        {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        /**
         * Constructor without a bitmap, used when the target has no placeholder.
         */
        public AsyncDrawable(BitmapWorkerTask bitmapWorkerTask)
        {
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        @Override
        public BitmapWorkerTask getParams()
        {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Loads the bitmap for a single cache key and delivers it to every view still waiting for that
     * key.
     */
    public class BitmapWorkerTask extends AsyncTask<Object, Void, BitmapDrawable>
    {
        /**
         * A concurrent queue, because pruneCallbacks runs on the worker thread while the UI thread
         * adds and removes targets.
         */
        private final ConcurrentLinkedQueue<AvatarImageTarget> callbacks = new ConcurrentLinkedQueue<AvatarImageTarget>();
        private AccountInfo data;
        private int reqWidth;
        private int reqHeight;
        private Context context;
        private final AvatarLoader fetcher;

        public BitmapWorkerTask(AccountInfo data, AvatarImageTarget imageTarget, Context context, AvatarLoader fetcher, int reqWidth, int reqHeight)
        {
            addCallback(imageTarget);
            this.data = data;
            this.context = context;
            this.fetcher = fetcher;
            this.reqWidth = reqWidth;
            this.reqHeight = reqHeight;
            Log.d("AvatarBug", "BitmapWorkerTask created for data = " + this.data);
        }

        public void addCallback(AvatarImageTarget imageTarget)
        {
            callbacks.add(imageTarget);
        }

        /**
         * Views are compared by identity, and every target wrapping this view is removed.
         */
        public void removeCallback(ImageView imageView)
        {
            final Iterator<AvatarImageTarget> iterator = callbacks.iterator();
            while (iterator.hasNext())
            {
                AvatarImageTarget callback = iterator.next();
                ImageView view = callback.getView();
                if (view == imageView)
                {
                    iterator.remove();
                    Log.d("AvatarBug", "callback deleted  data = " + data);
                }
            }
        }

        public boolean hasCallbacks()
        {
            return callbacks.size() == 0 ? false : true;
        }

        /**
         * Blocks while work is paused and not cancelled. An InterruptedException is only printed,
         * and the loop checks the conditions again.
         */
        @Override
        protected BitmapDrawable doInBackground(Object... params)
        {
            BitmapDrawable drawable = null;
            synchronized (pauseWorkLock)
            {
                while (pauseWork && !isCancelled())
                {
                    try
                    {
                        pauseWorkLock.wait();
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            if (!isCancelled())
            {
                Date expiredDate = getExpiredDate(context, data.getCacheKey());
                // The address-book copy is tried only for rows marked as local avatars whose
                // stored expiry has not passed. If it yields nothing, resolveDrawable handles the
                // request.
                if (isLocalAvatar(context, data.getCacheKey()) && !AccountInfo.isDateExpired(expiredDate))
                {
                    drawable = loadFromAddressBook();
                }

                if (drawable == null)
                {
                    drawable = resolveDrawable(expiredDate);
                }
            }
            return drawable;
        }

        /**
         * Returns null when the command status is not OK or the bytes do not decode, which lets
         * doInBackground fall back to resolveDrawable. A decoded result is cached in memory by key
         * only.
         */
        private BitmapDrawable loadFromAddressBook()
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            LoadAvatarFromLocalAdressbookCommand avatarFromLocalAdressbookCommand = new LoadAvatarFromLocalAdressbookCommand(buffer, context, data);
            avatarFromLocalAdressbookCommand.execute();

            if (avatarFromLocalAdressbookCommand.getStatus() == ServerRequest.Status.OK)
            {
                Bitmap bitmap = BitmapFactory.decodeByteArray(buffer.toByteArray(), 0, buffer.size());
                if (bitmap != null)
                {
                    BitmapDrawable value = toDrawable(bitmap);
                    cacheDrawableByKey(value);
                    return value;
                }
            }
            return null;
        }

        /**
         * Does nothing and returns null unless a cache fragment exists, the task is not cancelled,
         * at least one view still waits and tasks are not exiting early. pruneCallbacks is checked
         * again before each fetch, so views that moved on to another key stop costly work.
         */
        private BitmapDrawable resolveDrawable(Date expiredDate)
        {
            BitmapDrawable drawable = null;
            if (cacheFragment != null && !isCancelled() && pruneCallbacks() && !exitTasksEarly)
            {
                Bitmap bitmap = cacheFragment.getBitmapFromDiskCache(data.getCacheKey());

                // The stored expiry is copied onto data before the data.isExpired() check below
                // and before cacheDrawableByKey stores data.getExpiredDate().
                if (bitmap != null && expiredDate != null)
                {
                    data.setExpiredDate(expiredDate);
                }

                // Disk miss: the subclass fetches the bitmap. Persistable data goes through
                // addAvatarToCache, and anything else is cached in memory by key only.
                if (bitmap == null)
                {
                    if (!isCancelled() && pruneCallbacks() && !exitTasksEarly)
                    {
                        bitmap = processBitmap(data, reqWidth, reqHeight, context, fetcher);
                    }

                    if (bitmap != null)
                    {
                        drawable = toDrawable(bitmap);
                        if (data.isPersistable())
                        {
                            cacheDrawable(drawable);
                        } else
                        {
                            cacheDrawableByKey(drawable);
                        }
                    }
                } else
                {
                    // Disk hit on an expired entry: a refetch is attempted, and if it yields
                    // nothing the stale disk bitmap is returned without being recached.
                    if (bitmap != null && data.isExpired())
                    {
                        if (isCancelled() || !pruneCallbacks() || exitTasksEarly)
                        {
                            return drawable;
                        }
                        Bitmap resultBitmap = processBitmap(data, reqWidth, reqHeight, context, fetcher);
                        if (resultBitmap == null)
                        {
                            drawable = toDrawable(bitmap);
                        } else
                        {
                            drawable = toDrawable(resultBitmap);
                            if (data.isPersistable())
                            {
                                // Every provider row for the same email and account is evicted and
                                // deleted before the new drawable is cached, both by key and as an
                                // avatar.
                                deleteAvatarRows(context);
                                cacheDrawableByKey(drawable);
                                replaceCachedDrawable(drawable);
                            } else
                            {
                                removeCachedAvatar();
                                cacheDrawableByKey(drawable);
                            }
                        }
                    } else
                    {
                        // Fresh disk hit: the bitmap is promoted to the memory cache.
                        if (bitmap != null)
                        {
                            drawable = toDrawable(bitmap);
                            cacheDrawableByKey(drawable);
                        }
                    }
                }

                Log.d("AvatarBug", "return drawable = " + drawable);
            } else
            {
                Log.d("AvatarBug", "mImageCache.getBitmapFromDiskCache" + " isCancelled()= " + isCancelled() + ", mExitTasksEarly = " + exitTasksEarly + ", bitmap = " + null + ", steelNeedDownloadImage = " + pruneCallbacks());
            }
            return drawable;
        }

        /**
         * Each matching row is first read back as an AccountInfo and evicted from the cache
         * fragment, and the same selection then deletes the rows.
         */
        private void deleteAvatarRows(Context context)
        {
            String selection = buildSelection();
            String[] selectionArgs = buildSelectionArgs();
            Cursor c = context.getContentResolver().query(AccountInfo.CONTENT_URI, null, selection, selectionArgs, null);
            while (c.moveToNext())
            {
                evictFromCache(AccountInfo.fromCursor(c, context));
            }
            c.close();

            context.getContentResolver().delete(AccountInfo.CONTENT_URI, selection, selectionArgs);
        }

        /**
         * An empty account matches NULL with no second argument. For example, account "" gives
         * "avatar_email=? AND account IS NULL" with only the email, while account "a" gives
         * "account=?" with two arguments. buildSelectionArgs must stay in step with this.
         */
        private String buildSelection()
        {
            return "avatar_email=? AND account" + (TextUtils.isEmpty(data.getAccount()) ? " IS NULL" : "=?");
        }

        private String[] buildSelectionArgs()
        {
            List<String> args = new ArrayList<String>();
            args.add(data.getEmail());
            if (!TextUtils.isEmpty(data.getAccount()))
            {
                args.add(data.getAccount());
            }
            return args.toArray(new String[0]);
        }

        private void cacheDrawable(BitmapDrawable drawable)
        {
            if (cacheFragment != null)
            {
                cacheFragment.addAvatarToCache(data, drawable, context);
            }
        }

        private void replaceCachedDrawable(BitmapDrawable drawable)
        {
            if (cacheFragment != null)
            {
                cacheFragment.removeAvatar(data);
                cacheFragment.addAvatarToCache(data, drawable, context);
            }
        }

        private void removeCachedAvatar()
        {
            if (cacheFragment != null)
            {
                cacheFragment.removeAvatar(data);
            }
        }

        private void evictFromCache(AccountInfo accountInfo)
        {
            if (cacheFragment != null)
            {
                cacheFragment.removeAvatar(accountInfo);
            }
        }

        /**
         * Stores the drawable in memory under data's cache key, together with data's current
         * expiry date.
         */
        private void cacheDrawableByKey(BitmapDrawable drawable)
        {
            if (cacheFragment != null)
            {
                cacheFragment.addBitmapToCache(data.getCacheKey(), drawable, data.getExpiredDate());
            }
        }

        /**
         * When SdkVersionCheck.hasHoneycomb() is false, a CountingBitmapDrawable is returned, so
         * the bitmap can be recycled by reference count.
         */
        private BitmapDrawable toDrawable(Bitmap bitmap)
        {
            if (SdkVersionCheck.hasHoneycomb())
            {
                return new BitmapDrawable(resources, bitmap);
            } else
            {
                return new CountingBitmapDrawable(resources, bitmap);
            }
        }

        /**
         * Queries the provider row addressed by the cache key appended as a path segment. Returns
         * true only when is_local_avatar equals 1, and false when there is no row.
         */
        private boolean isLocalAvatar(Context context, String key)
        {
            Boolean result = false;
            Uri iconKey = AccountInfo.CONTENT_URI.buildUpon().appendPath(key).build();
            Cursor c = null;
            try
            {
                c = context.getContentResolver().query(iconKey, new String[]{"is_local_avatar"}, null, null, null);
                if ((c != null) && (c.moveToFirst()))
                {
                    result = c.getInt(0) == 1;
                }
            } finally
            {
                if (c != null)
                {
                    c.close();
                }
            }

            return result;
        }

        /**
         * Returns null when there is no row. Otherwise the column is read as epoch milliseconds.
         */
        private Date getExpiredDate(Context context, String key)
        {
            Date result = null;
            Uri iconKey = AccountInfo.CONTENT_URI.buildUpon().appendPath(key).build();
            Cursor c = null;
            try
            {
                c = context.getContentResolver().query(iconKey, new String[]{"expired_date"}, null, null, null);
                if ((c != null) && (c.moveToFirst()))
                {
                    result = new Date(c.getLong(0));
                }
            } finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
            return result;
        }

        /**
         * Runs on the UI thread.
         */
        @Override
        protected void onPostExecute(BitmapDrawable value)
        {
            Log.d("AvatarBug", "onPostExecute = " + data);
            // The entry is removed only if it still maps to this task, since a newer task for the
            // same key may have replaced it after cancelPotentialWork removed this one.
            if (taskCache.get(data.getCacheKey()) == this)
            {
                taskCache.remove(data.getCacheKey());
            }

            // Callbacks are pruned first, so only views whose drawable still points at this task
            // receive the result.
            if (value != null && pruneCallbacks())
            {
                Log.d("AvatarBug", "onPostExecute callbackList.size = " + callbacks.size() + ", data = " + data);
                for (AvatarImageTarget callback : callbacks)
                {
                    callback.onBitmapLoaded(value);
                }
            } else
            {
                Log.d("AvatarBug", "onPostExecute" + " isCancelled()= " + isCancelled() + ", mExitTasksEarly = " + exitTasksEarly + ", value = " + value + ", steelNeedDownloadImage = " + pruneCallbacks());
            }
        }

        /**
         * Clears this task's taskCache entry and wakes every task blocked on pauseWorkLock. Each
         * woken task rechecks its pause and cancel conditions and waits again while still paused.
         */
        @Override
        protected void onCancelled(BitmapDrawable value)
        {
            super.onCancelled(value);
            if (taskCache.get(data.getCacheKey()) == this)
            {
                taskCache.remove(data.getCacheKey());
            }

            synchronized (pauseWorkLock)
            {
                pauseWorkLock.notifyAll();
            }
        }

        /**
         * Drops targets whose view is null or now shows a different task's drawable, for example a
         * view reused for another key. Returns whether any target remains, and is called from both
         * the worker and UI threads.
         */
        private boolean pruneCallbacks()
        {
            final Iterator<AvatarImageTarget> iterator = this.callbacks.iterator();
            while (iterator.hasNext())
            {
                AvatarImageTarget callback = iterator.next();
                ImageView imageView = callback.getView();
                BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
                if (imageView == null || (bitmapWorkerTask != this))
                {
                    Log.d("AvatarBug", "steelNeedDownloadImage callback removed, data=" + data);
                    Log.d("AvatarBug", "steelNeedDownloadImage callback removed, imageView=" + imageView);
                    Log.d("AvatarBug", "steelNeedDownloadImage callback removed, bitmapWorkerTask=" + bitmapWorkerTask);
                    iterator.remove();
                }
            }
            if (!hasCallbacks())
            {
                Log.d("AvatarBug", "hasCallbacks = false, data=" + data);
            }
            return hasCallbacks();
        }
    }

    public void setPauseWork(boolean pauseWork)
    {
        synchronized (pauseWorkLock)
        {
            this.pauseWork = pauseWork;
            // Waiting tasks are woken only on unpause. Pausing takes effect the next time a task
            // reaches doInBackground.
            if (!pauseWork)
            {
                pauseWorkLock.notifyAll();
            }
        }
    }

    protected void initDiskCache()
    {
        if (cacheFragment != null)
        {
            cacheFragment.init();
        }
    }

    protected void flushCache()
    {
        if (cacheFragment != null)
        {
            cacheFragment.flush();
        }
    }

    public void clearCache()
    {
        if (cacheFragment != null)
        {
            cacheFragment.clear();
        }
    }

    /**
     * The reference is set to null after closing, so later loads and cache helpers skip the cache.
     */
    protected void closeCache()
    {
        if (cacheFragment != null)
        {
            cacheFragment.close();
            cacheFragment = null;
        }
    }

    /**
     * Registers each key with its value through cacheFragment.mapKey, synchronously on the calling
     * thread.
     */
    public void addToCache(List<KeyValue<String>> datas)
    {
        new KeyValuePreloader().preload(datas);
    }

    public void removeFromCache(List<AccountInfo> datas)
    {
        for (AccountInfo data : datas)
        {
            cacheFragment.removeAvatar(data);
        }
    }

    public void preloadAccountAvatars(Context context)
    {
        new AccountAvatarPreloader().preloadAccounts(context);
    }

    //Предзагрузка данных
    protected class KeyValuePreloader
    {
        public void preload(List<KeyValue<String>> datas)
        {
            for (KeyValue<String> kv : datas)
            {
                cacheFragment.mapKey(kv.getKey(), kv.getValue());
            }
        }
    }

    //Предзагрузка аватаров по аккаунтам
    protected class AccountAvatarPreloader
    {
        /**
         * Builds the avatar URL from the "avatar" preferences, falling back to the v1 default
         * scheme and host resources.
         */
        private String buildAvatarUrl(Context context, String login, String agentId, int size)
        {
            PreferenceUriBuilder prefBuilder = new PreferenceUriBuilder(context, "avatar", R.string.avatar_default_scheme_v1, R.string.avatar_default_host_v1);
            AvatarUrlCreator urlCreator = new AvatarUrlCreator(prefBuilder);
            return urlCreator.buildUrl(login, agentId, size);
        }

        /**
         * For every account, the cache key of the URL built from the v1 defaults is mapped onto
         * the key of the URL that AvatarUrlCreator.createAvatarUrl builds.
         */
        public void preloadAccounts(Context context)
        {
            for (MailboxProfile profile : ((MailApplication) context.getApplicationContext()).getDataManager().getAccounts())
            {
                String login = profile.getLogin();
                // The dimension is truncated to an int pixel size, so both URLs are built with the
                // same size.
                int avatarSize = (int) context.getResources().getDimension(R.dimen.account_avatar_size);

                String avatarUrl = AvatarUrlCreator.createAvatarUrl(context, login, null, avatarSize);
                String avatarKey = new AccountInfo(avatarUrl).getCacheKey();

                String avatarUrl2 = buildAvatarUrl(context, login, null, avatarSize);
                String avatarKey2 = new AccountInfo(avatarUrl2).getCacheKey();

                // the key of the URL built from the v1 defaults is mapped to the current key
                cacheFragment.mapKey(avatarKey2, avatarKey);
            }
        }
    }

    protected class CacheActionTask extends AsyncTask<Object, Void, Void>
    {
        @Override
        protected Void doInBackground(Object... params)
        {
            return runAction(params);
        }

        /**
         * params[0] must be an Integer action code. Unknown codes do nothing, and any other type
         * fails the cast.
         */
        protected Void runAction(Object... params)
        {
            switch ((Integer) params[0])
            {
                case ACTION_FLUSH:
                {
                    flushCache();
                    break;
                }
                case ACTION_INIT:
                {
                    initDiskCache();
                    break;
                }
                case ACTION_CLEAR:
                {
                    clearCache();
                    break;
                }
                case ACTION_CLOSE:
                {
                    closeCache();
                    break;
                }
            }
            return null;
        }
    }

    /**
     * Each of these helpers runs one cache action on a new CacheActionTask started with execute().
     */
    public void flushAsync()
    {
        new CacheActionTask().execute(ACTION_FLUSH);
    }

    public void clearAsync()
    {
        new CacheActionTask().execute(ACTION_CLEAR);
    }

    public void closeAsync()
    {
        new CacheActionTask().execute(ACTION_CLOSE);
    }
}
