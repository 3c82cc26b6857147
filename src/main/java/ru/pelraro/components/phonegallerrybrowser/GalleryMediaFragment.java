/*
 * Shows the images and videos of one or more media-store buckets as a selectable grid and loads
 * square thumbnails for the visible part of it in the background. Two cursor loaders, started in
 * onStart, query images and videos; each result rebuilds one list sorted newest first and hands it
 * to the grid adapter. Scrolling and each rebuild start an AsyncTask for the visible range, which
 * publishes cropped thumbnails to the image views registered by item id and stores them in a cache
 * shared through the host activity. Selection state lives in the host activity, which must be
 * attached before views are created, and the folder must be set or restored before resume and
 * loading.
 */
package ru.pelraro.components.phonegallerrybrowser;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;

import ru.pelraro.components.phonegallerrybrowser.cache.BitmapCache;
import ru.pelraro.components.phonegallerrybrowser.util.ThumbnailDecoder;
import ru.pelraro.components.phonegallerrybrowser.util.ViewMultiMap;
import ru.pelraro.components.phonegallerrybrowser.base.MediaObjectBaseInfo;
import ru.pelraro.components.phonegallerrybrowser.base.MediaObjectFilter;
import ru.pelraro.components.phonegallerrybrowser.base.ThumbnailData;
import ru.pelraro.components.phonegallerrybrowser.widget.CheckableView;

public class GalleryMediaFragment extends BaseGridFragment implements LoaderManager.LoaderCallbacks {
    /**
     * Loader ids; onCreateLoader and onCursorLoaded switch on these to tell the image query from
     * the video query.
     */
    private static final int imageLoaderId = 100;
    private static final int videoLoaderId = 200;

    /**
     * Bundle key under which the folder is saved and restored across recreation.
     */
    private static final String folderKey = "folder";

    /**
     * Layout resources read from the theme in loadStyleAttributes, which runs in onAttach, so both
     * are set before onCreateView inflates them.
     */
    private int itemLayout;
    private int gridLayout;

    private GalleryBrowserFoldersFragment.MediaFolderData folder;
    /**
     * The most recently started thumbnail task; replaced on each loadThumbnails call and cancelled
     * in onDestroy.
     */
    private AsyncTask<?, ?, ?> thumbnailTask;
    private BaseGridFragment.PaddedGridAdapter<MediaAdapter> adapter;
    private GridView gridView;

    /**
     * Latest cursor of each query; either may stay null, and updateGalleryItems skips a null one.
     */
    private Cursor imageCursor;
    private Cursor videoCursor;

    /**
     * The host activity itself, cast in onAttach; clicks, select-all and getView all read and
     * change selection through it.
     */
    private MediaObjectFilter<GalleryBrowserActivity.MediaObjectInfo> selection;

    private BitmapCache thumbnailCache;
    /**
     * Maps an item id to the image views that getView bound to it, so a thumbnail finished in the
     * background can be drawn straight into them.
     */
    private final ViewMultiMap<Object, ImageView> viewsByKey = new ViewMultiMap<>();

    /**
     * Range for which thumbnail loading last started; -1 makes sure the first request always runs.
     */
    private int firstVisible = -1;
    private int visibleCount = -1;

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader loader, final Object data) {
        // The raw LoaderCallbacks type passes Object, so the cursor is cast here and handed on
        // with its loader.
        onCursorLoaded(loader, (Cursor) data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment restores its folder here; a new one gets it from setFolder,
        // and both onResume and onCreateLoader need it non-null.
        if (savedInstanceState != null) {
            folder = savedInstanceState.getParcelable(folderKey);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putParcelable(folderKey, folder);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(folder.name);
    }

    public void setFolder(GalleryBrowserFoldersFragment.MediaFolderData folder) {
        this.folder = folder;
    }

    public void setThumbnailCache(BitmapCache cache) {
        thumbnailCache = cache;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments galleryParams keeps its current value; the click and load handlers
        // treat null as default behaviour.
        if (getArguments() != null) {
            galleryParams = (BaseGridFragment.GalleryParams) getArguments().getSerializable("GALLERY_SHOW_EXTRA_PARAMS");
        }
        View v = inflater.inflate(gridLayout, container, false);

        gridView = (GridView) v.findViewById(R.id.grid);
        // The item adapter is wrapped in a padding adapter; the rest of the class reaches it
        // through adapter.getAdapter().
        adapter = new BaseGridFragment.PaddedGridAdapter<MediaAdapter>(new MediaAdapter(getActivity()), gridView, getActivity());
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GalleryBrowserActivity.MediaObjectInfo info = (GalleryBrowserActivity.MediaObjectInfo) parent.getItemAtPosition(position);
                // With no params or with refresh-on-click set, a click toggles the item for
                // multi-selection; otherwise the selection is cleared first, so the click leaves
                // exactly that item selected.
                if ((galleryParams == null) || galleryParams.getRefreshOnClick()) {
                    final boolean selected = selection.isSelected(info);
                    selection.setSelected(info, !selected);
                } else {
                    selection.clear();
                    selection.setSelected(info, true);
                }

                // Redraws the grid so each check box reflects the new selection.
                adapter.notifyDataSetChanged();
                GalleryMediaFragment.this.updateSummary();
            }
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // onScroll fires often; reloadThumbs ignores calls whose range has not changed.
                reloadThumbs(firstVisibleItem, visibleItemCount);
            }
        });

        return v;
    }

    private void reloadThumbs(int newFirstVisible, int newVisibleCount) {
        Log.d(toString(), "GalleryBrowserMediaFragment:reloadThumbs start");
        // A new task starts only for a changed range; the stored range is updated only when items
        // exist, so a call made before data arrives does not block a later one for the same range.
        if (newFirstVisible != firstVisible || newVisibleCount != visibleCount) {
            final List<GalleryBrowserActivity.MediaObjectInfo> visibleSublist = adapter.getAdapter().getVisibleSublist(newFirstVisible, newVisibleCount);
            if (visibleSublist != null) {
                this.firstVisible = newFirstVisible;
                this.visibleCount = newVisibleCount;

                // The sublist is copied into an array, and abortRunning is true, so an older task
                // for a stale range is cancelled first.
                loadThumbnails(getActivity(), visibleSublist.toArray(new GalleryBrowserActivity.MediaObjectInfo[0]), new ThumbnailCallback() {
                    @Override
                    public void onThumbnailReady(ThumbnailData data) {
                        // Draws the finished bitmap into every view registered under this id; ids
                        // with no registered view are ignored.
                        Set<ImageView> targets = viewsByKey.get(data.id);
                        if (targets != null) {
                            for (ImageView target : targets) {
                                if (target != null) {
                                    target.setImageBitmap(data.bitmap);
                                }
                            }
                        }
                    }

                    @Override
                    public void onViewsInvalidated() {
                        // Runs after a task completes without cancellation, forcing getView again
                        // so views pick up cached drawables, including the placeholders for
                        // missing thumbnails.
                        gridView.invalidateViews();
                    }
                }, true);
            }
        } else {
            Log.d(toString(), "GalleryBrowserFoldersFragment:reloadThumbs start old request. Stop.");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cache comes from the host activity, so the host must be a GalleryBrowserActivity.
        setThumbnailCache(((GalleryBrowserActivity) activity).createGridAdapter());
        //noinspection unchecked
        selection = (MediaObjectFilter<GalleryBrowserActivity.MediaObjectInfo>) activity;
        loadStyleAttributes();
    }

    private void loadStyleAttributes() {
        TypedArray styledAttrs = null;
        try {
            // With a null attribute set the values come from the theme alone; the finally block
            // recycles the array even if a lookup throws.
            styledAttrs = getActivity().getTheme().obtainStyledAttributes(null, R.styleable.GalleryViewParams, 0, 0);

            gridLayout = styledAttrs.getResourceId(R.styleable.GalleryViewParams_gridLayout, R.layout.gallery_grid);
            itemLayout = styledAttrs.getResourceId(R.styleable.GalleryViewParams_gridItemLayout, R.layout.gallery_grid_item);
        } finally {
            if (styledAttrs != null) styledAttrs.recycle();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        String selection = MediaStore.MediaColumns.BUCKET_ID +
                " IN (";
        // Builds a bucket-id IN clause; for bucket ids 5 and 9 the loop yields "IN (5,9," and the
        // substring below drops the trailing comma before ")" is added.
        for (Long id1 : folder.bucketIds) {
            selection += id1 + ",";
        }

        selection = selection.substring(0, selection.length() - 1);
        selection += ")";

        // Any other id leaves the loader null.
        switch (id) {
            case imageLoaderId:
                // Of these columns updateGalleryItems reads only _ID, DATA and DATE_MODIFIED.
                String[] projection = {MediaStore.MediaColumns.BUCKET_ID, Images.Media.BUCKET_DISPLAY_NAME,
                        Images.ImageColumns.DATE_TAKEN, BaseColumns._ID,
                        Images.Media.DATA, Images.Media.MIME_TYPE, Images.Media.DATE_MODIFIED};

                // No selection arguments and no sort order are passed; ordering is done in memory
                // after both queries return.
                loader = new CursorLoader(getActivity(), Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);
                break;
            case videoLoaderId:
                projection = new String[]{MediaStore.MediaColumns.BUCKET_ID, Video.Media.BUCKET_DISPLAY_NAME,
                        Video.VideoColumns.DATE_TAKEN, BaseColumns._ID,
                        Video.Media.DATA, Video.Media.MIME_TYPE, Video.Media.DATE_MODIFIED};

                loader = new CursorLoader(getActivity(), Video.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);
                break;
        }
        return loader;
    }

    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case imageLoaderId:
                // An image cursor is kept only with no params or when getShowHidden is true, and a
                // video cursor only when getAllowSelection is true; otherwise that cursor is not
                // stored and its items do not appear.
                if (galleryParams == null || (galleryParams != null && galleryParams.getShowHidden())) {
                    imageCursor = cursor;
                    // Every arrival rebuilds the whole list from both stored cursors, so the grid
                    // may first show one kind and then both.
                    updateGalleryItems();
                }
                break;
            case videoLoaderId:
                if (galleryParams == null || (galleryParams != null && galleryParams.getAllowSelection())) {
                    videoCursor = cursor;
                    updateGalleryItems();
                }
                break;
        }
    }

    private void updateGalleryItems() {
        List<GalleryBrowserActivity.MediaObjectInfo> infos = new ArrayList<>();

        if (imageCursor != null) {
            if (imageCursor.moveToFirst()) {
                do {
                    // The last argument marks the entry as image (false) or video (true); getView
                    // and loadThumbnails branch on it.
                    infos.add(new GalleryBrowserActivity.MediaObjectInfo(imageCursor.getLong(imageCursor.getColumnIndex(BaseColumns._ID)),
                            imageCursor.getString(imageCursor.getColumnIndex(Images.Media.DATA)),
                            imageCursor.getLong(imageCursor.getColumnIndex(Images.Media.DATE_MODIFIED)), false));
                } while (imageCursor.moveToNext());
            }
        }
        if (videoCursor != null) {
            if (videoCursor.moveToFirst()) {
                do {
                    final long id = videoCursor.getLong(videoCursor.getColumnIndex(BaseColumns._ID));
                    // The Images.Media column constants are inherited from MediaColumns, so they
                    // name the same columns in the video projection.
                    final String path = videoCursor.getString(videoCursor.getColumnIndex(Images.Media.DATA));
                    final long date = videoCursor.getLong(videoCursor.getColumnIndex(Images.Media.DATE_MODIFIED));
                    infos.add(new GalleryBrowserActivity.MediaObjectInfo(id, path, date, true));
                } while (videoCursor.moveToNext());
            }
        }

        // Sorts ascending by dateModified and reverses, giving newest first: dates 100, 300, 200
        // end up as 300, 200, 100.
        Collections.sort(infos, Collections.reverseOrder(new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareMediaInfo((GalleryBrowserActivity.MediaObjectInfo) o1, (GalleryBrowserActivity.MediaObjectInfo) o2);
            }

            public int compareMediaInfo(GalleryBrowserActivity.MediaObjectInfo mediaInfo1, GalleryBrowserActivity.MediaObjectInfo mediaInfo2) {
                return (mediaInfo1 == mediaInfo2) ? 0 : Long.valueOf(mediaInfo1.dateModified).compareTo(mediaInfo2.dateModified);
            }
        }));

        adapter.getAdapter().setItems(infos);
        // Uses a fixed count of 20; with the five-item prefetch in getVisibleSublist up to 25
        // items from the first visible position are requested.
        reloadThumbs(gridView.getFirstVisiblePosition(), 20);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // A null list makes the adapter report zero items and invalidate the grid.
        adapter.getAdapter().setItems(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both loaders report to this fragment; initLoader reuses an existing loader, delivering
        // its last result again instead of querying anew.
        getLoaderManager().initLoader(imageLoaderId, null, this);
        getLoaderManager().initLoader(videoLoaderId, null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts a running thumbnail task so it does not outlive the fragment.
        if (thumbnailTask != null) thumbnailTask.cancel(true);

    }

    /*
     * Loads thumbnails for the given items in the background, caches them and
     * reports each new one through the callback.
     */
    public void loadThumbnails(Context context, final MediaObjectBaseInfo[] items, final ThumbnailCallback callback,
                               boolean abortRunning) {
        // A null array starts nothing and leaves any running task untouched.
        if (items == null) return;

        final ContentResolver resolver = context.getContentResolver();

        // If another task is loading thumbnails, then stop it.
        if (abortRunning && thumbnailTask != null) {
            // Cancels without interrupting; the running loop notices through isCancelled between
            // its steps.
            thumbnailTask.cancel(false);
            thumbnailTask = null;
        }

        final AsyncTask<Object, ThumbnailData, Object> task = new AsyncTask<Object, ThumbnailData, Object>() {
            @Override
            protected Object doInBackground(Object... unused) {
                return loadThumbs(unused);
            }

            @Override
            protected void onProgressUpdate(ThumbnailData... data) {
                deliverThumbnails(data);
            }

            protected Map<Long, Bitmap> loadThumbs(Object... unused) {
                // Items are handled in array order, so the first visible ones are decoded first.
                for (MediaObjectBaseInfo item : items) {
                    if (isCancelled()) {
                        break;
                    }

                    // Any cache entry, including the empty placeholder stored for a missing
                    // thumbnail, skips the item.
                    if (thumbnailCache.get(item.id) == null) {
                        Bitmap thumbnail = null;
                        try {
                            final BitmapFactory.Options options = new BitmapFactory.Options();
                            // Videos use the media-store mini thumbnail; images go through
                            // ThumbnailDecoder, both with default decode options.
                            if (item.video) {
                                thumbnail = Video.Thumbnails.getThumbnail(resolver, item.id, Video.Thumbnails.MINI_KIND, options);
                            } else {
                                thumbnail = ThumbnailDecoder.decode(resolver, item.id, options);
                            }
                        } catch (Exception e) {
                            // An exception skips the item without caching anything, so a later
                            // request tries it again.
                            e.printStackTrace();
                            continue;
                        }

                        // Returning after cancellation means onPostExecute does not run, so the
                        // grid is not invalidated for an abandoned range.
                        if (isCancelled())
                            return null;
                        if (thumbnail != null) {
                            int width, height;
                            Bitmap newb;

                            width = thumbnail.getWidth();
                            height = thumbnail.getHeight();

                            // Crop the thumbnail to a centered square
                            if (width > height) {
                                newb = Bitmap.createBitmap(thumbnail, (width - height) / 2, 0, height, height);
                            } else {
                                newb = Bitmap.createBitmap(thumbnail, 0, (height - width) / 2, width, width);
                            }

                            if (isCancelled())
                                return null;
                            // Publishing runs onProgressUpdate on the UI thread, which passes the
                            // bitmap to the callback for the views already showing this item.
                            publishProgress(new ThumbnailData(item.id, newb));

                            thumbnailCache.put(item.id, new BitmapDrawable(context.getResources(), newb));
                        } else {
                            Log.v("GalleryBrowserMediaFragment", "No thumb received!");
                            if (isCancelled())
                                return null;

                            // A drawable with no bitmap marks a missing thumbnail; getView checks
                            // for it and shows a placeholder instead.
                            BitmapDrawable drawable = new BitmapDrawable(getResources(), (Bitmap) null);
                            thumbnailCache.put(item.id, drawable);
                        }
                    }
                }

                return null;
            }

            protected void deliverThumbnails(ThumbnailData... data) {
                // Each publishProgress call carries one item, so only the first element is
                // delivered.
                callback.onThumbnailReady(data[0]);
            }

            @Override
            protected void onPostExecute(Object result) {
                callback.onViewsInvalidated();
            }
        };

        // The field is set after execute so the next call can cancel this task.
        task.execute();
        thumbnailTask = task;
    }

    @Override
    public int getColumnCount() {
        // Answers with the host activity's selected count; the host must be a
        // GalleryBrowserActivity.
        return ((GalleryBrowserActivity) getActivity()).getSelectedCount();
    }

    @Override
    public long getBucketId() {
        // Answers with the host activity's total size.
        return ((GalleryBrowserActivity) getActivity()).getTotalSize();
    }

    @Override
    public void toggleSelectAll() {
        // Expects items to have been loaded; getItems returns null until setItems receives a list.
        final List<GalleryBrowserActivity.MediaObjectInfo> items = adapter.getAdapter().getItems();
        int selectedCount = 0;
        for (GalleryBrowserActivity.MediaObjectInfo item : items) {
            selectedCount = (selection.isSelected(item)) ? selectedCount + 1 : selectedCount;
        }

        // When every item is selected, all are cleared; otherwise only the unselected ones are
        // selected, so with 2 of 3 selected the third is added. An empty list counts as fully
        // selected.
        if (selectedCount == items.size()) {
            for (GalleryBrowserActivity.MediaObjectInfo item : items) {
                selection.setSelected(item, false);
            }
        } else {
            for (GalleryBrowserActivity.MediaObjectInfo item : items) {
                if (!selection.isSelected(item)) {
                    selection.setSelected(item, true);
                }
            }
        }
        adapter.notifyDataSetChanged();
        updateSummary();
    }

    /**
     * Backs the grid with the merged media list; a null list reads as empty, with getItemAt
     * returning null and getItemId returning 0.
     */
    private class MediaAdapter extends BaseAdapter {
        private final android.view.LayoutInflater inflater;

        private List<GalleryBrowserActivity.MediaObjectInfo> items;

        public MediaAdapter(Context context) {
            inflater = (android.view.LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setItems(List<GalleryBrowserActivity.MediaObjectInfo> items) {
            this.items = items;

            // A new list refreshes the grid; null invalidates it, so the grid drops its views.
            if (this.items != null) notifyDataSetChanged();
            else notifyDataSetInvalidated();
        }

        public List<GalleryBrowserActivity.MediaObjectInfo> getVisibleSublist(int newFirstVisible, int newVisibleCount) {
            List<GalleryBrowserActivity.MediaObjectInfo> result = null;
            if (items != null && items.size() != 0) {
                int size = items.size();
                // Clamps the window and adds five items of prefetch: with 30 items, first 10 and
                // count 12, it returns items 10 to 26; a start past the end gives an empty list.
                int newStart = Math.max(0, Math.min(newFirstVisible, size));
                int newEnd = Math.min(size, newFirstVisible + newVisibleCount + 5); // also prefetch 5 items past the visible range

                result = items.subList(newStart, newEnd);
            }
            return result;
        }

        @Override
        public int getCount() {
            return (items != null) ? items.size() : 0;
        }

        public GalleryBrowserActivity.MediaObjectInfo getItemAt(int position) {
            return (items != null) ? items.get(position) : null;
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return (items != null) ? items.get(position).id : 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final GalleryBrowserActivity.MediaObjectInfo item = getItemAt(position);

            ViewHolder viewHolder;
            if (view == null) {
                // No parent is passed, so the inflated item is not attached; the grid adds it
                // itself.
                view = inflater.inflate(itemLayout, null);

                viewHolder = new ViewHolder();
                viewHolder.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                viewHolder.checkBox = (CheckableView) view.findViewById(R.id.checkBox);
                viewHolder.selectionBadge = view.findViewById(R.id.selection_badge);
                // The holder starts with no item bound, so the first binding always runs.
                viewHolder.boundItemId = 0;
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // The badge shows only for videos.
            viewHolder.selectionBadge.setVisibility(item.video ? View.VISIBLE : View.GONE);

            // Registered on every call, even when the image is already bound, so a thumbnail
            // published later still reaches this view.
            viewsByKey.put(item.id, viewHolder.thumbnail);
            // A view already showing this item's real thumbnail is left alone; placeholders set
            // boundItemId to -1 so they are rebound on every call until a real bitmap is cached.
            if (viewHolder.boundItemId != item.id) {
                BitmapDrawable drawable = thumbnailCache.get(item.id);
                if (drawable != null) {
                    // A cached bitmap is drawn cropped to fill the cell, and only then is the item
                    // recorded as bound.
                    if (drawable.getBitmap() != null) {
                        viewHolder.thumbnail.setBackgroundColor(Color.TRANSPARENT);
                        viewHolder.thumbnail.setImageDrawable(drawable);
                        viewHolder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        viewHolder.boundItemId = item.id;
                    } else {
                        // The no-thumbnail marker: a centred placeholder chosen by media type,
                        // with the badge hidden.
                        viewHolder.thumbnail.setScaleType(ImageView.ScaleType.CENTER);
                        viewHolder.selectionBadge.setVisibility(View.GONE);
                        viewHolder.boundItemId = -1;

                        if (item.video) {
                            viewHolder.thumbnail.setBackgroundDrawable(bottomDrawable);
                            viewHolder.thumbnail.setImageDrawable(bottomBitmap);
                        } else {
                            viewHolder.thumbnail.setBackgroundDrawable(topDrawable);
                            viewHolder.thumbnail.setImageDrawable(topBitmap);
                        }
                    }
                } else {
                    // Nothing cached yet: the cell stays empty on a plain background until the
                    // task publishes a bitmap.
                    viewHolder.thumbnail.setImageDrawable(null);
                    viewHolder.thumbnail.setBackgroundColor(0xffebf1f2);
                    viewHolder.boundItemId = -1;
                }
            }

            // Runs on every call, outside the rebinding check, so selection changes appear after
            // notifyDataSetChanged.
            viewHolder.checkBox.setChecked(selection.isSelected(item));
            return view;
        }

        public List<GalleryBrowserActivity.MediaObjectInfo> getItems() {
            return items;
        }
    }

    /**
     * Per-cell views kept in the item view's tag; boundItemId is the id whose real thumbnail the
     * cell shows, or -1 for a placeholder or empty cell.
     */
    private static class ViewHolder {
        ImageView thumbnail;
        CheckableView checkBox;
        View selectionBadge;
        long boundItemId;
    }

    /**
     * Both methods are called from the task's UI-thread callbacks: one per finished thumbnail, and
     * one when a task ends without cancellation.
     */
    private interface ThumbnailCallback {
        void onThumbnailReady(ThumbnailData data);

        void onViewsInvalidated();
    }
}
