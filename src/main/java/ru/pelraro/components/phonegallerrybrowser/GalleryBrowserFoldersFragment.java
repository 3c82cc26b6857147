/*
 * Shows the device's image and video buckets as a grid of folder tiles, each previewing up to four
 * of its newest items, and reports a tapped folder to the host activity. Two cursor loaders query
 * the media store. Once both cursors are held, rebuildFolders groups the rows into MediaFolderData
 * objects, keeping selected items apart, and hands the list to FolderAdapter. Scrolling and each
 * rebuild call reloadThumbs, which starts a ThumbnailTask for the visible folders; the task fills
 * the shared BitmapCache off the main thread and pushes each result into the ImageViews recorded
 * in viewsByImage. onAttach must run before onCreateView, since it sets the cache, the listeners
 * and the layout ids that inflation uses.
 */
package ru.pelraro.components.phonegallerrybrowser;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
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
import android.widget.TextView;

import com.my.mail.R;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;

import ru.pelraro.components.phonegallerrybrowser.cache.BitmapCache;
import ru.pelraro.components.phonegallerrybrowser.util.ThumbnailDecoder;
import ru.pelraro.components.phonegallerrybrowser.util.ThumbnailExclusions;
import ru.pelraro.components.phonegallerrybrowser.util.ViewMultiMap;
import ru.pelraro.components.phonegallerrybrowser.base.FolderSelectionListener;
import ru.pelraro.components.phonegallerrybrowser.base.MediaObjectFilter;
import ru.pelraro.components.phonegallerrybrowser.widget.CheckableView;

/**
 * This fragment shows gallery folders.
 */
public class GalleryBrowserFoldersFragment extends BaseGridFragment
		implements LoaderManager.LoaderCallbacks {
	/**
	 * Distinct ids that tell the two loaders apart in every LoaderCallbacks method; only the fact
	 * that they differ matters.
	 */
	private static final int IMAGE_LOADER_ID = 100;
	private static final int VIDEO_LOADER_ID = 200;

	private GridView gridView;
	private PaddedGridAdapter<FolderAdapter> gridAdapter;
	/**
	 * Shared between the adapter, which reads it on the main thread, and ThumbnailTask, which
	 * fills it in the background.
	 */
	private BitmapCache imageCache;
	private FolderSelectionListener<MediaFolderData> folderListener;
	private MediaObjectFilter<GalleryBrowserActivity.MediaObjectInfo> mediaFilter;

	private int singleItemLayoutId;
	private int doubleItemLayoutId;
	private int tripleItemLayoutId;
	private int quadItemLayoutId;
	private int gridLayoutId;

	/**
	 * Latest cursor from each loader. rebuildFolders does nothing until both are non-null, and
	 * each cursor is closed when it is replaced or in onDestroy.
	 */
	private Cursor imageCursor;
	private Cursor videoCursor;

	/**
	 * The current thumbnail task. Each new reload cancels the previous task, and onPostExecute
	 * clears this field through clearThumbTask.
	 */
	private AsyncTask<?, ?, ?> thumbTask;

	/**
	 * Maps a media id to the ImageViews that getView assigned to it, so a thumbnail that finishes
	 * later can be pushed into the right tiles.
	 */
	private ViewMultiMap<Long, ImageView> viewsByImage = new ViewMultiMap<Long, ImageView>();

	/**
	 * The last window passed to reloadThumbs; lastEnd holds the visible item count, not an end
	 * index. A value of -1 means no window yet, so the next call is never treated as a repeat.
	 */
	private int lastStart = -1;
	private int lastEnd = -1;

	/**
	 * Returns viewsByImage, letting the static ThumbnailTask reach the map through its weak
	 * fragment reference.
	 */
	public ViewMultiMap<Long, ImageView> loadStyleAttributes() {
		return viewsByImage;
	}

	public static GalleryBrowserFoldersFragment newInstance(
			BaseGridFragment.GalleryParams params) {
		GalleryBrowserFoldersFragment fragment = new GalleryBrowserFoldersFragment();
		fragment.setArguments(createArguments(params));
		return fragment;
	}

	/**
	 * The key stored here is the one onCreateView reads back, so the two must stay equal.
	 */
	protected static Bundle createArguments(BaseGridFragment.GalleryParams params) {
		final Bundle args = new Bundle(1);
		args.putSerializable("GALLERY_SHOW_EXTRA_PARAMS", params);
		return args;
	}

	public void setImageCache(BitmapCache cache) {
		this.imageCache = cache;
	}

	/**
	 * Leaves a slot untouched when it already shows this id. On a cache hit it applies the
	 * drawable and records the id. On a miss it shows a plain light-gray tile and keeps the old
	 * id, so the next bind tries the cache again and ThumbnailTask can fill the view later through
	 * viewsByImage.
	 */
	private void bindSlot(final ImageInfo info, final ImageSlot slot) {
		if (info != null && slot.imageId == info.id) {
			// everything is fine, image is already bound
			return;
		}

		final BitmapDrawable thumb = info != null ? imageCache
				.get(info.id) : null;

		if (thumb != null) {
			// got data from cache
			slot.imageId = info.id;
			applyImage(info, slot.image, thumb);
		} else {
			slot.image.setBackgroundColor(0xFFCCCCCC);
			slot.image.setImageDrawable(null);
		}
	}

	/**
	 * A cached drawable may hold no bitmap, because ThumbnailTask caches a drawable even when
	 * decoding failed. Such a drawable gets the centered placeholder: bottomDrawable and
	 * bottomBitmap for videos, topDrawable and topBitmap otherwise. The background is reset to
	 * transparent only when a real bitmap is shown.
	 */
	private void applyImage(ImageInfo info, final ImageView image,
			BitmapDrawable thumb) {
		Bitmap bm = thumb != null ? thumb.getBitmap() : null;
		if (bm != null) {
			image.setImageBitmap(bm);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image.setBackgroundColor(0);
		} else {
			image.setScaleType(ImageView.ScaleType.CENTER);
			if (info.isVideo) {
				image.setBackgroundDrawable(bottomDrawable);
				image.setImageDrawable(bottomBitmap);
			} else {
				image.setBackgroundDrawable(topDrawable);
				image.setImageDrawable(topBitmap);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Arguments come from createArguments; a fragment built without them fails here.
		galleryParams = (BaseGridFragment.GalleryParams) getArguments()
				.getSerializable("GALLERY_SHOW_EXTRA_PARAMS");

		// gridLayoutId is set in onAttach through loadStyleResources, which runs earlier in the
		// lifecycle.
		View view = inflater.inflate(gridLayoutId, container, false);
		gridView = (GridView) view.findViewById(R.id.folders_grid);
		gridAdapter = new PaddedGridAdapter<FolderAdapter>(new FolderAdapter(
				getActivity()), gridView, getActivity());
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions refer to the padded wrapper adapter, so the item is taken from the
				// parent's adapter rather than from FolderAdapter directly.
				MediaFolderData info = (MediaFolderData) parent.getAdapter()
						.getItem(position);
				folderListener.onFolderSelected(info);
			}
		});
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// just scrolling
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Called on every scroll callback. reloadThumbs drops calls whose window matches
				// the previous one, so repeated callbacks for the same visible range start no
				// task.
				reloadThumbs(firstVisibleItem, visibleItemCount);
			}
		});

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a GalleryBrowserActivity that also implements FolderSelectionListener
		// and MediaObjectFilter, otherwise these casts throw ClassCastException. The value
		// returned by createGridAdapter becomes the BitmapCache.
		setImageCache(((GalleryBrowserActivity) activity).createGridAdapter());
		folderListener = (FolderSelectionListener<MediaFolderData>) activity;
		mediaFilter = (MediaObjectFilter<GalleryBrowserActivity.MediaObjectInfo>) activity;

		loadStyleResources();
	}

	/**
	 * Reads layout ids from the theme's GalleryBrowserFolders style, with each index falling back
	 * to a bundled layout when the theme does not set it. The TypedArray is recycled in finally
	 * even if a lookup throws.
	 */
	private void loadStyleResources() {
		TypedArray a = null;
		try {
			a = getActivity().getTheme().obtainStyledAttributes(null,
					R.styleable.GalleryBrowserFolders, 0, 0);
			gridLayoutId = a.getResourceId(5,
					R.layout.gallery_folders_grid);
			singleItemLayoutId = a.getResourceId(
					1,
					R.layout.gallery_folder_item_1);
			doubleItemLayoutId = a.getResourceId(
					2, R.layout.gallery_folder_item_2);
			tripleItemLayoutId = a.getResourceId(
					3,
					R.layout.gallery_folder_item_3);
			quadItemLayoutId = a.getResourceId(4,
					R.layout.gallery_folder_item_4);
		} finally {
			if (a != null) {
				a.recycle();
			}
		}
	}

	/* Loaders */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		switch (id) {
		case IMAGE_LOADER_ID: {
			// Both queries ask for the same six columns in the same order, sorted ascending by
			// modification date. collectFolders and addRow read them by the image column names,
			// relying on the video columns sharing those names.
			final String[] sortProjection = { MediaStore.Images.Media.BUCKET_ID,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Images.Media.DATE_TAKEN,
					MediaStore.Images.Media._ID,
					MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.DATE_MODIFIED };
			loader = new CursorLoader(
					getActivity(),
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					sortProjection,
					null,
					null,
					MediaStore.Images.Media.DATE_MODIFIED);
			break;
		}

		case VIDEO_LOADER_ID:
			final String[] sortProjection = { MediaStore.Video.Media.BUCKET_ID,
					MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Video.Media.DATE_TAKEN,
					MediaStore.Video.Media._ID,
					MediaStore.Video.Media.DATA,
					MediaStore.Video.Media.DATE_MODIFIED };

			loader = new CursorLoader(getActivity(),
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					sortProjection,
					null,
					null,
					MediaStore.Video.Media.DATE_MODIFIED);
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onCursorLoaded(loader, (Cursor) data);
	}

	/**
	 * Closes the cursor being replaced before storing the new one, then rebuilds; the rebuild
	 * waits until both the image and video cursors are present.
	 */
	public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case IMAGE_LOADER_ID:
			if (imageCursor != null) {
				imageCursor.close();
				imageCursor = null;
			}
			imageCursor = cursor;
			rebuildFolders();
			break;
		case VIDEO_LOADER_ID:
			if (videoCursor != null) {
				videoCursor.close();
				videoCursor = null;
			}
			videoCursor = cursor;
			rebuildFolders();
			break;
		}
	}

	/**
	 * Builds the folder list from both cursors. The "all media" folder gathers only rows whose
	 * path matches an excluded prefix, and it is listed first only when at least one such row was
	 * found. Other folders follow in HashMap order, so their order is not stable between rebuilds.
	 */
	private void rebuildFolders() {
		if (videoCursor == null || imageCursor == null) {
			return;
		}

		Map<String, MediaFolderData> folders = new HashMap<String, GalleryBrowserFoldersFragment.MediaFolderData>();
		MediaFolderData allFolder = new MediaFolderData(getString(R.string.gallery_all_media));
		allFolder.isAll = true;

		// Videos are collected only when selection is allowed, and images only when hidden items
		// are shown; both are collected when there are no params.
		if (galleryParams == null
				|| (galleryParams != null && galleryParams.getAllowSelection())) {
			collectFolders(videoCursor, folders, allFolder, true);
		}

		if (galleryParams == null || galleryParams.getShowHidden()) {
			collectFolders(imageCursor, folders, allFolder, false);
		}

		List<MediaFolderData> folderList = new ArrayList<MediaFolderData>();
		if (allFolder.bucketIds != null && allFolder.bucketIds.size() > 0) {
			folderList.add(allFolder);
		}
		folderList.addAll(folders.values());

		// After handing the list to the adapter, the saved window is cleared before calling
		// reloadThumbs, so the repeat check cannot skip it and thumbnails for that window are
		// reloaded against the new folders.
		if (folderList.size() > 0) {
			gridAdapter.getAdapter().setFolders(folderList);
			int tempLastStart = lastStart;
			lastStart = -1;
			int tempLastEnd = lastEnd;
			lastEnd = -1;
			reloadThumbs(tempLastStart, tempLastEnd);
		} else {
			// With no media at all, the user can only acknowledge the dialog, which finishes the
			// host activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.gallery_no_media_title)
					.setMessage(R.string.gallery_no_media_message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									getActivity().finish();
								}
							}).show();
		}
	}

	/**
	 * Walks every row once, reading the bucket id and name; a null or empty cursor adds nothing.
	 */
	private void collectFolders(Cursor cursor,
			Map<String, MediaFolderData> folders, MediaFolderData total,
			boolean isVideo) {
		final String[] excluded = ThumbnailExclusions.getExcludedPrefixes();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					final long bucketId = cursor.getLong(cursor
							.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
					final String bucketName = cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
					addRow(cursor, folders, total, excluded, bucketId,
							bucketName, isVideo);
				} while (cursor.moveToNext());
			}
		}
	}

	/**
	 * Lower-cases the file path before matching it against the excluded prefixes. A matching row
	 * goes to total and adds its bucket id there. Any other row goes to the folder keyed by its
	 * lower-cased bucket name, created on first sight, so buckets whose names differ only by case
	 * share one folder that keeps only the first bucket id. totalCount always counts the row;
	 * selected rows also raise selectedCount and go into selectedImages instead of images.
	 */
	private void addRow(Cursor cursor, Map<String, MediaFolderData> folders,
			MediaFolderData total, final String[] excluded, final long bucketId,
			final String bucketName, boolean isVideo) {
		final long id = cursor.getLong(cursor
				.getColumnIndex(MediaStore.Images.Media._ID));
		final String data = cursor.getString(cursor
				.getColumnIndex(MediaStore.Images.Media.DATA))
				.toLowerCase();
		final long dateModified = cursor
				.getLong(cursor
						.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));

		MediaFolderData folder = total;
		boolean isExcluded = false;
		for (String prefix : excluded) {
			if (data.startsWith(prefix)) {
				isExcluded = true;
				break;
			}
		}

		if (isExcluded) {
			total.bucketIds.add(bucketId);
		} else {
			if ((folder = folders.get(bucketName.toLowerCase())) == null) {
				folder = new MediaFolderData(bucketId, bucketName);
				folders.put(folder.name.toLowerCase(), folder);
			}
		}

		folder.totalCount++;
		// insert to folder and select
		GalleryBrowserActivity.MediaObjectInfo mediaObjectInfo = new GalleryBrowserActivity.MediaObjectInfo(
				id, null, 0L, false);

		if (mediaFilter.isSelected(mediaObjectInfo)) {
			folder.selectedCount++;
			insertSorted(folder.selectedImages, id, dateModified, true, isVideo);
		} else {
			// insert to folder
			insertSorted(folder.images, id, dateModified, true, isVideo);
		}
	}

	/**
	 * Keeps a fixed-size array ordered by dateModified, newest first when newFirst is true, and
	 * drops whatever falls off the end. Example with four slots holding 30, 10, empty, empty:
	 * inserting 20 fails the test at index 0 and passes at index 1, and 10 shifts into index 2,
	 * giving 30, 20, 10, empty. If the array is full and every item is newer, the new one is left
	 * out. An equal date goes after existing ones, because the comparison is strict.
	 */
	private void insertSorted(ImageInfo[] array, long id, long dateModified,
			boolean newFirst, boolean isVideo) {
		ImageInfo tmp = new ImageInfo();
		tmp.id = id;
		tmp.dateModified = dateModified;
		tmp.isVideo = isVideo;

		for (int i = 0; i < array.length; i++) {
			if (array[i] == null) {
				// first free slot, just put the item here
				array[i] = tmp;
				break;
			} else if ((newFirst && array[i].dateModified < dateModified)
					|| (!newFirst && array[i].dateModified > dateModified)) {
				for (int j = array.length - 1; j > i; j--) {
					array[j] = array[j - 1];
				}
				array[i] = tmp;
				break;
			}
		}
	}

	/**
	 * Drops the reference for that loader's cursor without closing it, since a CursorLoader
	 * releases its own cursor on reset. rebuildFolders then returns early, because one cursor is
	 * null.
	 */
	@Override
	public void onLoaderReset(Loader loader) {
		switch (loader.getId()) {
		case IMAGE_LOADER_ID:
			imageCursor = null;
			rebuildFolders();
			break;
		case VIDEO_LOADER_ID:
			videoCursor = null;
			rebuildFolders();
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing the window makes the first scroll callback after resuming reload thumbnails,
		// even if the window is unchanged.
		getActivity().setTitle(R.string.gallery_folders_title);
		lastStart = -1;
		lastEnd = -1;
		getLoaderManager().initLoader(IMAGE_LOADER_ID, null, this);
		getLoaderManager().initLoader(VIDEO_LOADER_ID, null, this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Loaders are torn down on every pause and created again by initLoader in onResume, so
		// each resume queries the media store again.
		getLoaderManager().destroyLoader(IMAGE_LOADER_ID);
		getLoaderManager().destroyLoader(VIDEO_LOADER_ID);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (imageCursor != null) {
			imageCursor.close();
			imageCursor = null;
		}
		if (videoCursor != null) {
			videoCursor.close();
			videoCursor = null;
		}
	}

	@Override
	public void onDetach() {
		// cancel(false) does not interrupt the worker thread; the task sees the flag at its
		// isCancelled checks and stops there.
		if (thumbTask != null) {
			thumbTask.cancel(false);
			Log.d(toString(), "onDetach() cancel task");
			thumbTask = null;
		}
		super.onDetach();
	}

	/**
	 * A count of zero means no items are visible yet. A window equal to the last one is ignored;
	 * otherwise the previous task is cancelled and a new one is started for the visible folders.
	 */
	private void reloadThumbs(final int start, final int count) {
		if (count == 0) {
			return;
		}

		Log.d(toString(), "reloadThumbs start");
		if (start == lastStart && count == lastEnd) {
			Log.d(toString(), "reloadThumbs start old request. Stop.");
			return;
		}

		lastStart = start;
		lastEnd = count;

		if (thumbTask != null) {
			thumbTask.cancel(false);
			Log.d(toString(), "cancel previous task");
			thumbTask = null;
		}

		Log.d(toString(), "reloadThumbs start download local thumbs");
		List<MediaFolderData> sublist = gridAdapter.getAdapter()
				.getFolderSublist(start,
						count);
		// getFolderSublist returns null before any folders are set, and in that case no task
		// starts.
		if (sublist == null) {
			Log.d(toString(), "reloadThumbs: sublist is empty!");
		} else {
			thumbTask = new ThumbnailTask(this, sublist, getActivity()
					.getContentResolver(), imageCache, getResources());
			thumbTask.execute();
		}
	}

	/**
	 * Static, with a weak fragment reference, so a running task does not keep a detached fragment
	 * alive; everything it needs in the background is captured in the constructor.
	 */
	private static class ThumbnailTask extends
			AsyncTask<Object, ImageInfo, Object> {
		private final WeakReference<GalleryBrowserFoldersFragment> fragmentRef;
		final List<MediaFolderData> folders;
		final ContentResolver contentResolver;
		final BitmapCache imageCache;
		final Resources resources;

		public ThumbnailTask(GalleryBrowserFoldersFragment fragment,
				List<MediaFolderData> folders, ContentResolver contentResolver,
				BitmapCache imageCache, Resources resources) {
			this.fragmentRef = new WeakReference<GalleryBrowserFoldersFragment>(
					fragment);
			this.folders = folders;
			this.contentResolver = contentResolver;
			this.imageCache = imageCache;
			this.resources = resources;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadThumbnails(params);
		}

		/**
		 * For each folder, takes the same array the adapter previews: selectedImages when any item
		 * is selected, images otherwise. Cached ids are published at once. Others are decoded
		 * (videos as MINI_KIND media store thumbnails, images through ThumbnailDecoder), resized
		 * and cached. A failed decode still caches a drawable without a bitmap, so later binds
		 * show the placeholder instead of retrying. Cancellation is checked before and after each
		 * slow step.
		 */
		protected Void loadThumbnails(Object... params) {
			for (MediaFolderData folder : folders) {
				if (isCancelled()) {
					break;
				}
				ImageInfo[] images = folder.selectedImages[0] != null ? folder.selectedImages
						: folder.images;
				for (ImageInfo info : images) {
					if (isCancelled()) {
						return null;
					}
					if (info == null) {
						continue;
					}
					if (imageCache.get(info.id) != null) {
						publishProgress(info);
						continue;
					}
					Bitmap thumb = null;
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						if (info.isVideo) {
							thumb = MediaStore.Video.Thumbnails.getThumbnail(
									contentResolver,
									info.id,
									MediaStore.Video.Thumbnails.MINI_KIND,
									options);
						} else {
							thumb = ThumbnailDecoder.decode(contentResolver,
									info.id,
									options);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					if (isCancelled()) {
						return null;
					}
					if (thumb != null) {
						thumb = ThumbnailDecoder.resize(thumb);
					} else {
						Log.v("GalleryBrowserMediaFragment", "No thumb received!");
					}

					if (isCancelled()) {
						return null;
					}
					// put the image in cache
					imageCache
							.put(info.id, new BitmapDrawable(resources, thumb));
					publishProgress(info);
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(ImageInfo... values) {
			publishThumbnails(values);
		}

		/**
		 * Runs on the main thread for one published info. It does nothing when the fragment is
		 * gone or the cache has no entry; otherwise it applies the drawable to every view
		 * registered for that id.
		 */
		protected void publishThumbnails(ImageInfo... infos) {
			if (fragmentRef.get() == null) {
				return;
			}

			final BitmapDrawable drawable = imageCache.get(infos[0].id);
			if (drawable == null) {
				Log.v("GalleryBrowserFoldersFragment",
						"onProgressUpdate info is null!");
				return;
			}

			Set<ImageView> views = fragmentRef.get().loadStyleAttributes()
					.get(infos[0].id);
			if (views != null) {
				Log.v("GalleryBrowserFoldersFragment",
						"onProgressUpdate views is not null!");
				for (ImageView view : views) {
					Log.v("GalleryBrowserFoldersFragment",
							"onProgressUpdate applyImage");
					fragmentRef.get().applyImage(infos[0],
							view,
							drawable);
				}
			} else {
				Log.v("GalleryBrowserFoldersFragment",
						"onProgressUpdate views is null!");
			}

		}

		@Override
		protected void onPostExecute(Object result) {
			// AsyncTask skips onPostExecute for a cancelled task, so only a task that was not
			// cancelled clears the fragment's field.
			if (fragmentRef.get() != null) {
				fragmentRef.get().clearThumbTask();
			}
		}
	}

	public void clearThumbTask() {
		thumbTask = null;
	}

	/**
	 * Grid view adapter
	 */
	private class FolderAdapter extends BaseAdapter {
		private List<MediaFolderData> folders;
		private final android.view.LayoutInflater inflater;
		private final String itemsLabel;

		public FolderAdapter(Context context) {
			itemsLabel = context.getString(R.string.gallery_selected_of);
			inflater = (android.view.LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * A null list invalidates the grid; a non-null one just refreshes it.
		 */
		public void setFolders(List<MediaFolderData> folders) {
			this.folders = folders;
			if (folders != null) {
				this.notifyDataSetChanged();
			} else {
				this.notifyDataSetInvalidated();
			}
		}

		/**
		 * Clamps the window to the list: with five folders, start 3 and count 4 give indices 3 and
		 * 4. The result is a view backed by the current list, not a copy.
		 */
		public List<MediaFolderData> getFolderSublist(int startIndex, int count) {
			List<MediaFolderData> sublist = null;
			if (folders == null || folders.size() == 0) {
				return null;
			}

			int size = folders.size();
			int start = Math.min(startIndex, size);
			int end = Math.min(size, startIndex + count);

			Log.d(toString(), "getDataSublist start=" + start + " end=" + end);

			sublist = folders.subList(start, end);
			return sublist;
		}

		@Override
		public int getCount() {
			return folders != null ? folders.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return folders != null ? folders.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Picks the type from the preview array: one, two or three filled slots give types 1 to 3,
		 * and four give type 0. Recycled views therefore always carry the layout for the same
		 * image count.
		 */
		@Override
		public int getItemViewType(int position) {
			MediaFolderData item = (MediaFolderData) getItem(position);
			return item.selectedImages[0] != null ? viewTypeFor(item.selectedImages)
					: viewTypeFor(item.images);
		}

		/**
		 * Return preview type for ImageInfo array
		 */
		private int viewTypeFor(ImageInfo[] infos) {
			// Assumes slot 0 is filled, which holds for every folder that addRow builds.
			return infos[1] == null ? 1 : infos[2] == null ? 2 : infos[3] == null ? 3
					: 0;
		}

		/**
		 * Must cover every value viewTypeFor returns, 0 through 3.
		 */
		@Override
		public int getViewTypeCount() {
			return 4;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MediaFolderData item = (MediaFolderData) getItem(position);
			ImageInfo[] infos = item.selectedImages[0] != null ? item.selectedImages
					: item.images;

			// Inflation happens only for a fresh view. A recycled view came from the same view
			// type, so its layout already has the right number of image views.
			if (convertView == null) {
				ImageInfo[] array = item.selectedImages[0] != null ? item.selectedImages
						: item.images;
				convertView = inflateItemView(array, position, convertView,
						parent);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();

			// Registers each visible slot's ImageView under its media id, for ThumbnailTask's
			// later updates.
			if (infos[1] == null) {
				bindImageViews(infos, holder, 1);
			} else if (infos[2] == null) {
				bindImageViews(infos, holder, 2);
			} else if (infos[3] == null) {
				bindImageViews(infos, holder, 3);
			} else {
				bindImageViews(infos, holder, 4);
			}
			holder.title.setText(item.name);
			// Optional views such as the check box and the counters may be absent from a layout,
			// and they are skipped when null.
			if (holder.checkBox != null) {
				holder.checkBox.setChecked(item.selectedCount > 0);
			}

			if (item.selectedImages[0] != null) {
				bindSlots(item.selectedImages, holder.slots);
			} else {
				bindSlots(item.images, holder.slots);
			}

			String itemsCount = String.valueOf(item.totalCount);
			if (holder.countView != null) {
				holder.countView.setText(itemsCount);
				holder.countView
						.setVisibility(item.selectedCount > 0 ? View.GONE
								: View.VISIBLE);
			}

			// With 2 of 7 selected, this shows "2", the label, then "7", and hides the plain
			// total.
			if (holder.selectedCountView != null) {
				holder.selectedCountView.setText(item.selectedCount + " "
						+ itemsLabel + " " + itemsCount);
				holder.selectedCountView
						.setVisibility(item.selectedCount > 0 ? View.VISIBLE
								: View.GONE);
			}

			return convertView;
		}

		/**
		 * Uses the same count rule as viewTypeFor, mapping one to four filled slots onto the
		 * layouts loaded from the theme.
		 */
		private int layoutForInfos(ImageInfo[] infos) {
			return infos[1] == null ? singleItemLayoutId : infos[2] == null ? doubleItemLayoutId
					: infos[3] == null ? tripleItemLayoutId : quadItemLayoutId;
		}

		private View inflateItemView(ImageInfo[] infos, int position,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflated without a parent. All four slot ids are looked up; layouts with fewer
				// images leave the extra slots null, and bindSlots never touches those for that
				// count.
				convertView = inflater.inflate(layoutForInfos(infos), null);

				ViewHolder holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.folder_title);
				holder.slots[0].image = (ImageView) convertView
						.findViewById(R.id.folder_image_1);
				holder.slots[1].image = (ImageView) convertView
						.findViewById(R.id.folder_image_2);
				holder.slots[2].image = (ImageView) convertView
						.findViewById(R.id.folder_image_3);
				holder.slots[3].image = (ImageView) convertView
						.findViewById(R.id.folder_image_4);
				holder.checkBox = (CheckableView) convertView
						.findViewById(R.id.folder_check);
				holder.countView = (TextView) convertView
						.findViewById(R.id.folder_count);
				holder.selectedCountView = (TextView) convertView
						.findViewById(R.id.folder_selected_count);
				convertView.setTag(holder);
			}
			return convertView;
		}

		private void bindImageViews(ImageInfo[] infos, ViewHolder holder,
				int count) {
			for (int i = 0; i < count; i++) {
				viewsByImage.put(infos[i].id, holder.slots[i].image);
			}
		}

		/**
		 * Binds only as many slots as the array has leading filled entries.
		 */
		private void bindSlots(ImageInfo[] infos, ImageSlot[] slots) {
			if (infos[1] == null) {
				// 1 image info
				bindSlot(infos[0], slots[0]);
				return;
			} else if (infos[2] == null) {
				// 2 images info
				bindSlot(infos[0], slots[0]);
				bindSlot(infos[1], slots[1]);
				return;
			} else if (infos[3] == null) {
				// 3 images info
				bindSlot(infos[0], slots[0]);
				bindSlot(infos[1], slots[1]);
				bindSlot(infos[2], slots[2]);
				return;
			}
			// 4 images info
			bindSlot(infos[0], slots[0]);
			bindSlot(infos[1], slots[1]);
			bindSlot(infos[2], slots[2]);
			bindSlot(infos[3], slots[3]);
		}
	}

	/**
	 * This is a folder data.
	 */
	public static class MediaFolderData implements Parcelable, Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * The bucket ids that define equality. A folder for a single bucket has one id; the all
		 * folder collects the ids of every excluded row.
		 */
		public Set<Long> bucketIds = new HashSet<Long>(1);

		/**
		 * Up to four of the newest unselected items, filled from index 0 by insertSorted.
		 * selectedImages does the same for selected items and, when non-empty, is what the tile
		 * previews.
		 */
		public ImageInfo[] images = new ImageInfo[4];

		public ImageInfo[] selectedImages = new ImageInfo[4];

		public String name;

		public int selectedCount;

		public boolean isAll;

		public int totalCount;

		public MediaFolderData(String name) {
			this.name = name;
		}

		public MediaFolderData(long bucketId, String name) {
			this.bucketIds.add(bucketId);
			this.name = name;
		}

		/**
		 * XOR of the bucket ids, truncated to int; an empty set gives 0. Equal sets always give
		 * equal hashes, matching equals.
		 */
		@Override
		public int hashCode() {
			long res = 0;
			for (Long id : bucketIds) {
				res = res ^ id;
			}
			return (int) res;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null) {
				return false;
			}
			if (!(o instanceof MediaFolderData)) {
				return false;
			}
			if (bucketIds.size() != ((MediaFolderData) o).bucketIds.size()) {
				return false;
			}
			return bucketIds.equals(((MediaFolderData) o).bucketIds);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * The write order here must match the read order in the Parcel constructor exactly.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(isAll ? 1 : 0);
			List<Long> list = new ArrayList<Long>();
			list.addAll(bucketIds);
			dest.writeList(list);
			dest.writeString(name);
			dest.writeTypedArray(images, 0);
			dest.writeTypedArray(selectedImages, 0);
			dest.writeInt(selectedCount);
			dest.writeInt(totalCount);
		}

		public static final Parcelable.Creator<MediaFolderData> CREATOR = new Parcelable.Creator<MediaFolderData>() {
			@Override
			public MediaFolderData createFromParcel(Parcel in) {
				return new MediaFolderData(in);
			}

			@Override
			public MediaFolderData[] newArray(int size) {
				return new MediaFolderData[size];
			}
		};

		/**
		 * readTypedArray fills the existing four-slot arrays, so the written arrays must have that
		 * same length.
		 */
		private MediaFolderData(Parcel in) {
			isAll = in.readInt() == 1;
			ArrayList<Long> list = new ArrayList<Long>();
			in.readList(list, null);
			bucketIds = new HashSet<Long>(list);
			name = in.readString();
			in.readTypedArray(images, ImageInfo.CREATOR);
			in.readTypedArray(selectedImages, ImageInfo.CREATOR);
			selectedCount = in.readInt();
			totalCount = in.readInt();
		}
	}

	public static class ImageInfo implements Parcelable {
		public long id;
		public long dateModified;
		public boolean isVideo;

		public ImageInfo() {
		}

		private ImageInfo(Parcel in) {
			isVideo = in.readInt() == 1;
			id = in.readLong();
			dateModified = in.readLong();
		}

		@Override
		public int hashCode() {
			return (int) (id ^ dateModified);
		}

		@Override
		public boolean equals(Object o) {
			if (o == null) {
				return false;
			}
			if (!(o instanceof ImageInfo)) {
				return false;
			}
			// Two infos are equal when their media ids match, whatever their date or kind.
			return id == ((ImageInfo) o).id;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Field order matches the private Parcel constructor.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(isVideo ? 1 : 0);
			dest.writeLong(id);
			dest.writeLong(dateModified);
		}

		public static final Parcelable.Creator<ImageInfo> CREATOR = new Parcelable.Creator<ImageInfo>() {
			@Override
			public ImageInfo createFromParcel(Parcel in) {
				return new ImageInfo(in);
			}

			@Override
			public ImageInfo[] newArray(int size) {
				return new ImageInfo[size];
			}
		};
	}

	private static class ViewHolder {
		TextView title;
		CheckableView checkBox;
		TextView countView;
		TextView selectedCountView;
		/**
		 * One slot per possible preview image; the constructor fills all four, so inflateItemView
		 * can assign views without null checks.
		 */
		ImageSlot[] slots = new ImageSlot[4];

		public ViewHolder() {
			for (int i = 0; i < slots.length; i++) {
				slots[i] = new ImageSlot();
			}
		}
	}

	/**
	 * Remembers which media id a view currently shows, so bindSlot can skip rebinding; it stays 0
	 * until the first cache hit.
	 */
	private static class ImageSlot {
		public long imageId;

		public ImageView image;
	}

	/**
	 * Delegates to the host activity, so it works only while the fragment is attached.
	 */
	@Override
	public int getColumnCount() {
		return ((GalleryBrowserActivity) getActivity()).getSelectedCount();
	}

	@Override
	public long getBucketId() {
		return ((GalleryBrowserActivity) getActivity()).getTotalSize();
	}

	@Override
	public void toggleSelectAll() {
		// not implemented here
	}

	/**
	 * An immutable set of three inclusion flags, fixed at construction.
	 */
	public static class GalleryParams implements Serializable {
		private final boolean includeVideos;
		private final boolean includeImages;
		private final boolean includeOther;

		public GalleryParams(boolean includeVideos, boolean includeImages,
				boolean includeOther) {
			this.includeVideos = includeVideos;
			this.includeImages = includeImages;
			this.includeOther = includeOther;
		}

		public boolean getIncludeVideos() {
			return includeVideos;
		}

		public boolean getIncludeImages() {
			return includeImages;
		}

		public boolean getIncludeOther() {
			return includeOther;
		}
	}
}
