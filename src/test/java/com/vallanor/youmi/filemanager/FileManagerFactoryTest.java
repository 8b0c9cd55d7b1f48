/*
 * Tests the file managers that FileManagerFactory creates for each kind, on Robolectric's
 * simulated external storage. The storage state is read when a manager is created, so it must be
 * set before createFileManager; mounted does both steps. The tests cover saving from bytes,
 * streams and bitmaps, deriving paths from URLs, copying, removing, and base64 encoding.
 */
package com.vallanor.youmi.filemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import com.vallanor.youmi.AppTestCase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class FileManagerFactoryTest extends AppTestCase {

	private static final byte[] HELLO = "hello".getBytes();

	private static FileManager mounted(int kind) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return FileManagerFactory.createFileManager(kind);
	}

	@Test
	public void managersSaveLoadCopyAndRemoveFiles() throws Exception {
		FileManager images = mounted(FileManagerFactory.IMAGEMANAGER);
		FileManager temps = mounted(FileManagerFactory.TEMPMANAGER);
		String url = "http://host/pics/a.png";
		// The byte form of saveFile returns the path it wrote, which is getFilePath of the same
		// name.
		assertEquals(images.getFilePath(url), images.saveFile(url, HELLO));
		images.saveFile("b.txt", new ByteArrayInputStream("bee".getBytes()));
		// For the bitmap save, only a nonzero file length is checked.
		assertTrue(new File(images.saveFile("c.jpg", Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888))).length() > 0);
		assertArrayEquals(HELLO, images.loadFile(url));
		assertArrayEquals("bee".getBytes(), images.loadFile("b.txt"));

		// createFile makes a file under Temps. The test fills it and copies it into the image
		// folder, where the copy is named by getFilePath of the source path, which keeps only its
		// file name.
		String taken = temps.createFile(".dat");
		try (FileOutputStream out = new FileOutputStream(taken)) {
			out.write(HELLO);
		}
		assertEquals(images.getFilePath(taken), images.copyFile(taken));
		assertArrayEquals(HELLO, images.loadFile(taken));
		// A missing source makes copyFile return null rather than throw.
		assertNull(images.copyFile(taken + ".missing"));
		// The stream yields three bytes and then throws, and saveFile reports this cut-off read
		// with null.
		assertNull(images.saveFile("cut.txt", new InputStream() {
			int sent = 0;

			public int read() throws IOException {
				if (sent++ < 3) {
					return 'a';
				}
				throw new IOException("connection dropped");
			}
		}));

		// remove deletes only the named file. removeAll empties the image folder but keeps the
		// folder itself and leaves the temp manager's file in place.
		images.remove(url);
		assertFalse(images.isFileExsit(url));
		assertTrue(images.isFileExsit("b.txt"));
		images.removeAll();
		assertFalse(images.isFileExsit("b.txt") || images.isFileExsit(taken));
		assertTrue(new File(images.getFilePath("")).isDirectory());
		assertTrue(temps.isFileExsit(taken));
	}

	@Test
	public void storageStateSelectsManagerAndFolderPerKind() throws Exception {
		// With storage removed, the returned manager answers null or false to every call below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		FileManager invalid = FileManagerFactory.createFileManager(FileManagerFactory.IMAGEMANAGER);
		assertNull(invalid.getFilePath("a"));
		assertNull(invalid.saveFile("a", HELLO));
		assertNull(invalid.createFile(".tmp"));
		assertNull(invalid.loadFile("a"));
		assertFalse(invalid.isFileExsit("a"));

		// Kinds 1 to 3 map to the Images, Medias and Temps folders under jingdai/Caches. The
		// factory gives null for kind 4.
		assertTrue(mounted(1).getFilePath("a").endsWith("/jingdai/Caches/Images/a"));
		assertTrue(mounted(2).getFilePath("a").endsWith("/jingdai/Caches/Medias/a"));
		assertTrue(mounted(3).getFilePath("a").endsWith("/jingdai/Caches/Temps/a"));
		assertNull(mounted(4));
	}

	@Test
	public void createFileAddsTheGivenOrDefaultSuffix() {
		// Created names are 17 digits plus a suffix. For Images and Medias, a null or empty suffix
		// becomes temp.jpg. For Temps it becomes .tmp. An explicit suffix is used as given. Only
		// the Temps case checks that the file already exists on disk.
		assertTrue(mounted(1).createFile(null).matches(".*/Images/\\d{17}temp\\.jpg"));
		assertTrue(mounted(2).createFile("").matches(".*/Medias/\\d{17}temp\\.jpg"));
		String temp = mounted(3).createFile(null);
		assertTrue(temp.matches(".*/Temps/\\d{17}\\.tmp"));
		assertTrue(new File(temp).isFile());
		assertTrue(mounted(3).createFile(".png").endsWith(".png"));
	}

	@Test
	public void pathsFlattenUrlsAndMissingFilesGiveNull() throws Exception {
		FileManager images = mounted(1);
		String base = images.getFilePath("");
		// A URL keeps its last two path segments joined by an underscore, whatever the scheme, so
		// /a/b/c.png gives b_c.png. A local path keeps only its file name, so /sdcard/a/b/c.png
		// gives c.png.
		assertEquals(base + "b_c.png", images.getFilePath("http://host/a/b/c.png"));
		assertEquals(base + "b_c.png", images.getFilePath("https://host/a/b/c.png"));
		assertEquals(base + "c.png", images.getFilePath("/sdcard/a/b/c.png"));
		assertNull(images.loadFile("missing.png"));

		String saved = images.saveFile("hello.txt", HELLO);
		// The expected encoded text ends with a newline. A missing file gives null.
		assertEquals("aGVsbG8=\n", FileManagerFactory.fileToBase64(saved));
		assertNull(FileManagerFactory.fileToBase64(base + "missing.txt"));
	}
}
