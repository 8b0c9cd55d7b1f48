/*
 * Drives the shared ImageLoader with a Recorder that counts onImageLoaded calls and keeps the last
 * image and path. Before each test, a 40 by 30 PNG is written to a temp file. That file is the
 * local image and also the body a JDK HttpServer returns for remote loads. The tests show which
 * loads finish before loadImage returns, which finish later on the main looper, and how a key with
 * a load already pending blocks a second call.
 */
package com.vallanor.youmi.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.vallanor.youmi.AppTestCase;
import com.vallanor.youmi.filemanager.FileManager;
import com.vallanor.youmi.filemanager.FileManagerFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class ImageLoaderTest extends AppTestCase {

	/**
	 * One loader serves all tests, so each load uses a new Object key unless a test reuses a key
	 * on purpose.
	 */
	private final ImageLoader loader = ImageLoader.getInstance();
	private byte[] png;
	private String picked;

	static class Recorder implements ImageLoader.OnImageLoadListener {
		int loaded;
		Bitmap image;
		String path;

		public void onImageLoading(Object key) {
		}

		public void onPostProgress(Object key, int progress) {
		}

		public void onImageLoaded(Object key, Bitmap image, String path) {
			loaded++;
			this.image = image;
			this.path = path;
		}
	}

	@Before
	public void pickImage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
		png = bytes.toByteArray();
		// The temp manager is created after the storage state is set to mounted, so createFile
		// returns a real path.
		picked = FileManagerFactory.createFileManager(FileManagerFactory.TEMPMANAGER).createFile(".png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			out.write(png);
		}
	}

	@Test
	public void loadsImagesFromLocalFilesAndHttpAndCachesDownloads() throws Exception {
		Recorder local = new Recorder();
		loader.loadImage(new Object(), picked, true, local);
		// A local file completes before loadImage returns, so the count is checked at once.
		assertEquals(1, local.loaded);
		assertEquals(40, local.image.getWidth());
		assertEquals(30, local.image.getHeight());

		// Port 0 asks the system for a free port, which is read back from getAddress to build the
		// URL.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		http.start();
		String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/img/remote.png";
		Recorder remote = new Recorder();
		loader.loadImage(new Object(), url, true, remote);
		// An http load runs in the background. Nothing is delivered until waitUntil idles the main
		// looper after the download.
		assertEquals(0, remote.loaded);
		waitUntil(() -> remote.loaded == 1);
		http.stop(0);
		assertEquals(40, remote.image.getWidth());
		FileManager images = FileManagerFactory.createFileManager(FileManagerFactory.IMAGEMANAGER);
		// The reported path is the image manager's path for the URL, and the file stays there
		// after the server stops.
		assertEquals(images.getFilePath(url), remote.path);
		assertTrue(images.isFileExsit(url));
	}

	@Test
	public void badUrlsCompleteAtOnceAndAPendingKeyIgnoresAnotherCall() {
		// null, an empty string and an ftp URL each call back at once, exactly one time, with a
		// null image and an empty path.
		for (String bad : new String[] { null, "", "ftp://x" }) {
			Recorder recorder = new Recorder();
			loader.loadImage(new Object(), bad, true, recorder);
			assertEquals(1, recorder.loaded);
			assertNull(recorder.image);
			assertEquals("", recorder.path);
		}

		Object key = new Object();
		Recorder failing = new Recorder();
		Recorder ignored = new Recorder();
		// The download from port 1 fails and still ends with one callback carrying a null image.
		// While it is pending, a second call with the same key gets no callback at all.
		loader.loadImage(key, "http://127.0.0.1:1/none.png", true, failing);
		loader.loadImage(key, picked, true, ignored);
		waitUntil(() -> failing.loaded == 1);
		assertNull(failing.image);
		assertEquals(0, ignored.loaded);

		Recorder again = new Recorder();
		// Once the failed load has finished, the key is free again, and a local load with it
		// completes at once.
		loader.loadImage(key, picked, true, again);
		assertEquals(1, again.loaded);
	}
}
