/*
 * Loads bitmaps asynchronously from the web, an on-disk avatar cache or the contacts provider, and
 * shares one load among concurrent requests for the same url. load starts a LoadTask for a new url
 * and records it in loadTasks. A later request for a url still in the map gets a WaitingLoadTask,
 * which blocks on the first task's result and hands it to its own callback. A finished LoadTask
 * puts a non-null result into the shared ImageCache, calls its callback and removes its map entry.
 * Web images are saved as PNG files named by the MD5 hex of the url, so the next loadBitmap reads
 * them from disk.
 */
package ru.pelraro.common.img;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import ru.pelraro.Log;
import ru.pelraro.util.Md5;

@Log.LogConfig(level = Log.Level.V, tag = "ImageDownloader")
public class ImageDownloader implements ImageDownloadInterface {

	private static final Log LOG = Log.forClass(ImageDownloader.class);
	/**
	 * Keyed by the requested url; an entry lives from load until that task's deliverResult.
	 */
	private final Map<String, LoadTask> loadTasks;
	private final ImageCache imageCache;
	private final Context context;

	/**
	 * Relative to the external storage root, not the app's own files dir.
	 */
	private static final String AVATAR_CACHE_PATH = "Android/data/ru.pelraro.mailapp/cache/avatars/";

	public ImageDownloader(ImageCache imageCache, Context context) {
		this.context = context;
		this.imageCache = imageCache;
		loadTasks = new HashMap<String, LoadTask>();
	}

	@Override
	public void load(String url, ResourceType type, ImageLoader.LoadCallback callback) {
		if (url != null) {
			if (isNewRequest(url)) {
				LoadTask task = new LoadTask(callback, type);
				loadTasks.put(url, task);
				task.execute(new String[]{url, null});
			} else {
				// Reached only when a live task for this url exists, so the caller waits for it
				// instead of loading twice.
				if (loadTasks.get(url) != null) {
					new WaitingLoadTask(loadTasks.get(url), callback).execute(new String[0]);
				}
			}
		}
	}

	@Override
	public boolean isNewRequest(String key) {
		LoadTask task = loadTasks.get(key);
		if (task != null) {
			// task.url is set only once doInBackground starts, so a queued task is matched by
			// its map key. Only a cancelled task is replaced.
			if (!task.isCancelled()) {
				return false;
			} else {
				task.cancel(true);
				return true;
			}
		} else {
			return true;
		}
	}

	@SuppressLint("NewApi")
	public static Bitmap loadFromCache(Context context, String url) {
		File avatarFile = null;
		Bitmap result = null;
		try {
			String filename = Md5.md5Hex(url) + ".png";
			avatarFile = new File(getAvatarDir(context), filename);
			if (avatarFile.exists()) {
				result = BitmapFactory.decodeFile(avatarFile.getAbsolutePath());
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}

	private static File getAvatarDir(Context context) {
		// mkdirs returns false when the directory already exists, so the result is not needed.
		File dir = new File(Environment.getExternalStorageDirectory(), AVATAR_CACHE_PATH);
		boolean dirsCreated = dir.mkdirs();
		if (dirsCreated) {

		}
		return dir;
	}

	/**
	 * Reads from disk if the hashed file exists; otherwise downloads without a cookie and saves
	 * only a non-null result, so failed downloads are retried on the next call.
	 */
	public static Bitmap loadBitmap(Context context, String url) {
		Bitmap bmp = null;
		if (isCached(context, url)) {
			bmp = loadFromCache(context, url);
		} else {
			bmp = downloadBitmap(url, null);
			if (bmp != null) {
				saveToCache(context, url, bmp);
			}
		}
		return bmp;
	}

	private static void saveToCache(Context context, String url, Bitmap bmp) {
		File dir = getAvatarDir(context);
		if (dir != null) {
			FileOutputStream os = null;
			try {
				String filename = Md5.md5Hex(url) + ".png";
				File bmpFile = new File(dir, filename);
				if (!bmpFile.exists()) {
					bmpFile.createNewFile();
				}
				os = new FileOutputStream(bmpFile);
				// PNG is lossless, so the quality value of 90 has no effect; an existing file is
				// overwritten.
				bmp.compress(Bitmap.CompressFormat.PNG, 90, os);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private static boolean isCached(Context context, String url) {
		try {
			String filename = Md5.md5Hex(url) + ".png";
			File dir = getAvatarDir(context);
			if (dir != null) {
				return new File(dir, filename).exists();
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns null for any status other than 200, a missing entity or any exception; on exception
	 * the request is aborted to release the connection.
	 */
	public static Bitmap downloadBitmap(String url, String cookie) {
		DefaultHttpClient client = new DefaultHttpClient();
		final HttpGet getRequest = new HttpGet(url);
		if (cookie != null) {
			getRequest.setHeader("cookie", cookie);
		}
		Bitmap res = null;
		try {
			HttpResponse response = client.execute(getRequest);
			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				final HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream inputStream = null;
					try {
						// The wrapper makes skip calls from the decoder advance even when the
						// network stream reports 0 skipped.
						inputStream = new SkippingInputStream(entity.getContent());
						res = BitmapFactory.decodeStream(inputStream);
					} finally {
						if (inputStream != null) {
							inputStream.close();
						}
                        if (entity != null) {
                            // Consuming the entity releases the connection after the stream is
                            // closed.
                            entity.consumeContent();
                        }
					}
				}
			}
		} catch (IOException e) {
            getRequest.abort();
		} catch (IllegalStateException e) {
		    getRequest.abort();
		} catch (Exception e) {
			getRequest.abort();
		}
        return res;
	}

	/**
	 * The provider stream is null when the contact has no photo, and decodeStream then returns
	 * null.
	 */
	public static Bitmap loadContactPhoto(Context context, long contactId) {

		InputStream is = null;
		Bitmap decodeStream = null;

		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		is = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
		try {
			decodeStream = BitmapFactory.decodeStream(is);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return decodeStream;
	}

	/**
	 * params[0] is the url or, for CONTACT_AVATAR, the contact id as a decimal string.
	 */
	class LoadTask extends AsyncTask {
		private final ImageLoader.LoadCallback callback;
		private final ResourceType resourceType;
		private String url;

		@Override
		protected Object doInBackground(Object[] params) {
			return loadInBackground((String[]) params);
		}

		public LoadTask(ImageLoader.LoadCallback callback, ResourceType resourceType) {
			this.callback = callback;
			this.resourceType = resourceType;
		}

		protected Bitmap loadInBackground(String... params) {
			Bitmap result = null;
			// url is assigned here on the worker thread and later used by deliverResult as both
			// the cache key and the map key to remove.
			url = params[0];
			switch (resourceType) {
			case INTERNET_CONTENT:
				result = loadBitmap(context, params[0]);
				break;
			case LOCAL_FILE:
				// LOCAL_FILE only reads the hashed avatar file and never downloads.
				result = loadFromCache(context, url);
				break;
			case CONTACT_AVATAR:
				// A non-numeric id throws NumberFormatException from Long.valueOf.
				result = loadContactPhoto(context, Long.valueOf(params[0]));
				break;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			deliverResult((Bitmap) result);
		}

		/**
		 * The callback receives null on failure, and the map entry is removed either way so a
		 * later request starts a fresh task.
		 */
		protected void deliverResult(Bitmap result) {
			if (result != null) {
				imageCache.put(url, result);
			}
			if (callback != null) {
				callback.onLoaded(result);
			}
			loadTasks.remove(url);
		}

		public ImageLoader.LoadCallback getCallback() {
			return callback;
		}
	}

	// Waits for an already running task for the same url and hands its result to another callback
	private class WaitingLoadTask extends LoadTask {
		private final LoadTask loadTask;

		public WaitingLoadTask(LoadTask loadTask, ImageLoader.LoadCallback callback) {
			// Reuses the first task's resource type and is not put in loadTasks, so it never
			// blocks other requests.
			super(callback, loadTask.resourceType);
			this.loadTask = loadTask;
		}

		@Override
		protected Bitmap loadInBackground(String... params) {
			try {
				// get blocks this worker until the first task's background work returns, so it
				// receives the same Bitmap object.
				return (Bitmap) loadTask.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void deliverResult(Bitmap result) {
			// A null result is not reported, and the cache and map are left to the first task's
			// own deliverResult.
			if (result != null) {
				if (getCallback() != null) {
					getCallback().onLoaded(result);
				}
			}
		}
	}

	static class SkippingInputStream extends FilterInputStream {

		public SkippingInputStream(InputStream in) {
			super(in);
		}

		// When the underlying stream skips nothing, reads a single byte to make progress
		@Override
		public long skip(long toSkip) throws IOException {
			// E.g. toSkip 10: if the stream skips 4 and then 0, one byte is read, giving 5, and
			// the loop continues; at end of stream it returns fewer than requested.
			long result = 0L;
			while (result < toSkip) {
				long skipped = in.skip(toSkip - result);
				if (skipped == 0L) {
					int oneByte = read();
					if (oneByte < 0)
						break;
					skipped = 1;
				}
				result += skipped;
			}
			return result;
		}
	}

}
