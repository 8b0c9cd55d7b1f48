/*
 * Loads bitmaps for callers identified by a key: it checks an in-memory cache keyed by URL, then
 * local files, and otherwise downloads on a fixed thread pool. A download task reports its start,
 * progress and completion as messages to a static handler. On completion the handler saves the
 * bitmap to a file, caches the task under its URL and notifies the listener. The pending-task list
 * and the cache are static and shared. A key stays pending from submission until its completion
 * message is handled, and any new request for that key in the meantime is ignored.
 */
package com.vallanor.youmi.net;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.vallanor.youmi.commons.Constants;
import com.vallanor.youmi.filemanager.FileManager;
import com.vallanor.youmi.filemanager.FileManagerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

	/**
	 * Callbacks get back the caller's key; progress runs from 0 to 100, and onImageLoaded receives
	 * a null bitmap when nothing could be loaded.
	 */
	public interface OnImageLoadListener {
		public void onImageLoading(Object key);

		public void onPostProgress(Object key, int progress);

		public void onImageLoaded(Object key, Bitmap image, String imageLocalUrl);
	}

	private static ImageLoader _instance;
	/**
	 * Values are soft references, so the garbage collector can drop whole entries under memory
	 * pressure.
	 */
	private static HashMap<String, SoftReference<ImageLoaderTask>> _memoryCache = new HashMap<String, SoftReference<ImageLoaderTask>>();
	/**
	 * Holds tasks that are queued or running; an entry leaves only when the handler processes
	 * MSG_IMAGE_LOADED for it.
	 */
	private static List<ImageLoaderTask> _tasks = new ArrayList<ImageLoaderTask>();

	private ImageLoader() {
	}

	public static ImageLoader getInstance() {
		if (_instance == null)
			_instance = new ImageLoader();
		return _instance;
	}

	private ExecutorService _executorPool = Executors.newFixedThreadPool(Constants.IMAGE_LOADER_POOL);

	/**
	 * Lets queued downloads finish but accepts no new ones; after this or terminate, the submit in
	 * loadImage throws RejectedExecutionException.
	 */
	public void stop() {
		_executorPool.shutdown();
	}

	/**
	 * Interrupts running downloads and discards queued ones, whose listeners are then never
	 * called.
	 */
	public void terminate() {
		_executorPool.shutdownNow();
	}

	public int getMaxProgress() {
		return 100;
	}

	private final static int MSG_IMAGE_LOADING = 3;
	private final static int MSG_IMAGE_LOADED = 4;
	private final static int MSG_IMAGE_PROGRESS_UPDATED = 5;

	/**
	 * Keys compare by reference (==), not equals; a second request with the same key object
	 * returns null and is not scheduled.
	 */
	private ImageLoaderTask addTask(Object key, String imageUrl, boolean highQuality, OnImageLoadListener listener) {
		for (int i = 0; i < _tasks.size(); i++) {
			ImageLoaderTask et = _tasks.get(i);
			if (et.key == key) {
				return null;
			}
		}
		ImageLoaderTask ret = new ImageLoaderTask(key, imageUrl, highQuality, listener);
		_tasks.add(ret);
		return ret;
	}

	private boolean isTaskExist(Object key) {
		for (int i = 0; i < _tasks.size(); i++) {
			ImageLoaderTask et = _tasks.get(i);
			if (et.key == key) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The handler is bound to the looper of the thread that initializes this class, so messages
	 * posted with sendMessage, and the listener calls they trigger, are handled on that thread.
	 */
	@SuppressLint("NewApi")
	private static final Handler _handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_IMAGE_LOADING: {
				ImageLoaderTask et = (ImageLoaderTask) msg.obj;
				if (et != null) {
					if (et.listener != null) {
						// Reports a fixed 10 percent once the connection's stream is open.
						et.listener.onPostProgress(et.key, 10);
					}
				}
				break;
			}
			case MSG_IMAGE_LOADED: {
				ImageLoaderTask et = (ImageLoaderTask) msg.obj;
				// A failed download or a null decode result arrives here with no bitmap and skips
				// the save.
				if (et.image != null && et.image.get() != null) {
					FileManager fileManager = FileManagerFactory.createFileManager(FileManagerFactory.IMAGEMANAGER);
					et.imageLocalUrl = fileManager.saveFile(et.imageUrl, et.image.get());
					// When saving yields no path the bitmap is dropped, so the listener gets null
					// even though decoding succeeded.
					if (et.imageLocalUrl != null && !et.imageLocalUrl.isEmpty()){
						getInstance().addImageToCache(et);
					} else
						et.image = null;
				}
				if (et != null) {
					if (et.listener != null) {
						if (et.image != null)
							et.listener.onPostProgress(et.key, 100);
						et.listener.onImageLoaded(et.key, et.image == null ? null : et.image.get(), et.imageLocalUrl);
					}
				}
				// Removing the task frees its key for a new request; after this the cached entry
				// no longer holds a bitmap or a listener.
				_tasks.remove(et);
				et.image = null;
				et.listener = null;
				break;
			}
			case MSG_IMAGE_PROGRESS_UPDATED: {
				ImageLoaderTask et = (ImageLoaderTask) msg.obj;
				if (et != null) {
					if (et.listener != null) {
						et.listener.onPostProgress(et.key, msg.arg1);
					}
				}
				break;
			}
			default:
				break;
			}
		}
	};
	
	
	/**
	 * One download: it fetches imageUrl, decodes it, and hands the result to the handler.
	 */
	class ImageLoaderTask implements Runnable {
		Object key;
		String imageUrl;
		String imageLocalUrl;
		SoftReference<Bitmap> image;
		boolean highQuality;
		OnImageLoadListener listener;
		int retryCount = 0;
		
		public ImageLoaderTask(Object key, String imageUrl, boolean highQuality, OnImageLoadListener listener) {
			this.key = key;
			this.imageUrl = imageUrl;
			this.highQuality = highQuality;
			this.listener = listener;
		}
		
		private void postProgress(int progress) {
			Message msg = _handler.obtainMessage();
			msg.what = MSG_IMAGE_PROGRESS_UPDATED;
			msg.obj = this;
			msg.arg1 = progress;
			// Calls handleMessage directly instead of posting, so this progress callback runs on
			// the download thread.
			_handler.handleMessage(msg);
		}
		
		
		@Override
		public void run() {
			InputStream is = null;
			try {
				URL url = new URL(imageUrl);
				URLConnection connection = url.openConnection();
			    is = connection.getInputStream();
			    Log.e("ImageLoader", "image load task started.............");
			    Message msg = _handler.obtainMessage();
				msg.what = MSG_IMAGE_LOADING;
				msg.obj = this;
				_handler.sendMessage(msg);
				// The content length may be unknown (-1). Example: 51200 bytes read of 102400
				// reported gives progress 50.
				int totalSize = connection.getContentLength();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int len;
				// Progress comes from the bytes buffered so far, with integer division, so 1023 of
				// 102400 bytes reports 0.
				while ((len = is.read(buf)) != -1) {
					baos.write(buf, 0, len);
					// the stream may not report its size
					if (totalSize > 0)
						postProgress(baos.size() * 100 / totalSize);
				}
				baos.close();
				is.close();
				BitmapFactory.Options options = new BitmapFactory.Options();
				// With inScaled false the pixel size does not depend on screen density;
				// inSampleSize 0 decodes at full size, while 2 halves width and height.
				options.inScaled = false;
				options.inSampleSize = 0;
				if (!highQuality)
					options.inSampleSize = 2;
				image = new SoftReference<Bitmap>(BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size(), options));
				msg = _handler.obtainMessage();
				msg.what = MSG_IMAGE_LOADED;
				msg.obj = this;
				_handler.sendMessage(msg);
				Log.e("ImageLoader", "image load task successed.............");
			} catch (Exception e) {
				// Any failure, such as a malformed URL or a network error, still posts
				// MSG_IMAGE_LOADED, so the task leaves the list and the listener gets a null
				// bitmap.
				e.printStackTrace();
				Message msg = _handler.obtainMessage();
				msg.what = MSG_IMAGE_LOADED;
				msg.obj = this;
				_handler.sendMessage(msg);
			} finally {
				try {
					if (is != null)
						is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}

	private void addImageToCache(final ImageLoaderTask et) {
		_memoryCache.put(et.imageUrl, new SoftReference<ImageLoaderTask>(et));
	}
	
	private Bitmap getImageFromCache(String imageUrl, boolean highquality) {
		if (_memoryCache.containsKey(imageUrl)) {
			SoftReference<ImageLoaderTask> sr = _memoryCache.get(imageUrl);
			ImageLoaderTask et = sr.get();
			if (et != null && et.image != null && et.image.get() != null) {
				// A cached high-quality bitmap satisfies a low-quality request, but not the
				// reverse; a mismatch or a reclaimed reference removes the entry.
				if (et.highQuality == highquality || et.highQuality) {
					return et.image.get();
				}
			}
			_memoryCache.remove(imageUrl);
		}
		return null;
	}
	
	private Bitmap getImageFromFile(String imageUrl, boolean highquality) {
		Bitmap ret = null;
		try {
			FileManager fileManager = FileManagerFactory.createFileManager(FileManagerFactory.IMAGEMANAGER);
			// Looks in the image store first, then the temporary store; any exception yields null,
			// so the caller downloads instead.
			ret = fileManager.loadAsBitmap(imageUrl, highquality);
			if (ret == null) {
				fileManager = FileManagerFactory.createFileManager(FileManagerFactory.TEMPMANAGER);
				ret = fileManager.loadAsBitmap(imageUrl, highquality);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Once more than 20 URLs are cached, this recycles every live cached bitmap and empties the
	 * cache; a recycled bitmap can no longer be drawn by anyone still holding it.
	 */
	private void clearCache() {
		// clear cache if need.
		if (_memoryCache.size() > 20) {
			Log.e("ImageLoader", "free memory........................");
			Iterator<Map.Entry<String, SoftReference<ImageLoaderTask>>> iter = _memoryCache.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, SoftReference<ImageLoaderTask>> entry = iter.next();
				SoftReference<ImageLoaderTask> object = entry.getValue();
				ImageLoaderTask et = object.get();
				if (et != null && et.image != null && et.image.get() != null && !et.image.get().isRecycled()) {
					et.image.get().recycle();
					et.image = null;
				}
   
			}
			_memoryCache.clear();
			System.gc();
		}
	}
	
	public void loadImage(Object key, String imageUrl, boolean highquality, OnImageLoadListener listener) {
		synchronized (this) {
			// Anything not starting with http, file or / is answered at once with progress 100, a
			// null bitmap and an empty path.
			if (imageUrl == null || imageUrl.equals("") || !(imageUrl.startsWith("http") || imageUrl.startsWith("file") || imageUrl.startsWith("/"))) {
				if (listener != null) {
					listener.onPostProgress(key, 100);
					listener.onImageLoaded(key, null, "");
				}
			} else {
				// A request whose key is still pending gets no callback at all.
				if (!isTaskExist(key)) {
					Bitmap bm = getImageFromCache(imageUrl, highquality);
					if (bm == null)
						bm = getImageFromFile(imageUrl, highquality);
					// On a hit the listener is called synchronously on the caller's thread, and
					// then the temporary task drops its bitmap and listener references.
					if (bm != null) {
						FileManager fileManager = FileManagerFactory.createFileManager(FileManagerFactory.IMAGEMANAGER);
						ImageLoaderTask et = new ImageLoaderTask(key, imageUrl, highquality, listener);
						et.image = new SoftReference<Bitmap>(bm);
						et.imageLocalUrl = fileManager.getFilePath(imageUrl);
						getInstance().addImageToCache(et);
						if (listener != null) {
							listener.onPostProgress(key, 100);
							listener.onImageLoaded(key, et.image.get(), fileManager.getFilePath(imageUrl));
						}
						et.image.clear();
						et.image = null;
						et.listener = null;
					} else {
						ImageLoaderTask et = addTask(key, imageUrl, highquality, listener);
						if (et != null) {
							_executorPool.submit(et);
						}
						clearCache();
					}
				}
			}
		}
	}

}
