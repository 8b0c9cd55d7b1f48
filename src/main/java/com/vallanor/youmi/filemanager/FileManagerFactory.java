/*
 * Chooses a file manager for a numeric kind when external storage is mounted, and otherwise one
 * whose operations do nothing; also turns a file's bytes into Base64 text.
 */
package com.vallanor.youmi.filemanager;

import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

public class FileManagerFactory {
	
	/**
	 * Kind codes for createFileManager, each choosing a manager with its own subfolder.
	 */
	public static final int IMAGEMANAGER = 1;
	public static final int MEDIAMANAGER = 2;
	public static final int TEMPMANAGER = 3; 		
	
	public static FileManager createFileManager(int kind) {
		
		FileManager fm = null;
		
		// An unknown kind with storage mounted returns null.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			switch (kind) {
			case IMAGEMANAGER:
				
				fm = new ImageFileManager();
				break;
				
			case MEDIAMANAGER:
				
				fm = new MediaFileManager();
				break;
				
			case TEMPMANAGER:
				
				fm = new TempFileManager();
				break;
			}
		} else {
			Log.e("FileManagerFactory", "ExternalStorageState = " + Environment.getExternalStorageState());
			fm =  new InvalidFileManager();	
		}
		
		return fm;
	}

	/**
	 * Reads the whole file at fileName, used as given, and returns it Base64-encoded, or null if
	 * it is missing or cannot be read.
	 */
	public static String fileToBase64(String fileName) {
		
		String val = null;
		byte[] buffers = null;
	    FileInputStream fis = null;

	    try {
	    	File file = new File(fileName);
	
	    	if (file.exists()) {
	    		fis = new FileInputStream(file);
		    	buffers = new byte[(int) file.length()];
	    		fis.read(buffers);
        
	    	}

	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    finally {
	        if (fis != null) {
	        	try {
	        		fis.close();
	        	}
	        	catch (Exception e) {
		            e.printStackTrace();
				}
	        }
	    }
	    
		if (buffers != null) {
			try {
				// DEFAULT inserts line breaks into the output; the encoded bytes are ASCII, so
				// UTF-8 decoding keeps them unchanged.
				byte[] b = Base64.encode(buffers, Base64.DEFAULT);
				val = new String(b, "utf-8");

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return val;		
	}
	

}
