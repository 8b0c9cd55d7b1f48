/*
 * Answers every call without touching storage and is used when external storage is not mounted:
 * path, save, copy, load and create calls return null, existence checks return false, and removals
 * do nothing, so callers must check results for null.
 */
package com.vallanor.youmi.filemanager;

import android.graphics.Bitmap;

import java.io.InputStream;

class InvalidFileManager implements FileManager {

	@Override
	public String getFilePath(String filename) {

		return null;
	}

	@Override
	public String saveFile(String filename, byte[] bytes) {

		return null;
	}

	@Override
	public String saveFile(String filename, Bitmap image) {
			
		return null;
	}

	@Override
	public String saveFile(String filename, InputStream is) {
		
		return null;
	}

	@Override
	public String copyFile(String filename) {

		return null;
	}

	@Override
	public byte[] loadFile(String filename) throws Exception {
		
		return null;
	}

	@Override
	public Bitmap loadAsBitmap(String filename, boolean highQuality) throws Exception {

		return null;
	}

	/**
	 * False tells callers that nothing can be loaded from this manager.
	 */
	@Override
	public boolean isFileExsit(String filename) {

		return false;
	}

	@Override
	public String createFile(String filetype) {

		return null;
	}

	@Override
	public void remove(String filename) {
		
	}

	@Override
	public void removeAll() {

	}
}
