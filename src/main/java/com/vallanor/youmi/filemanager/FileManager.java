/*
 * Declares file operations keyed by a name that implementations map to a storage path; save and
 * copy methods return the stored path, and a null or empty result means nothing was stored.
 */
package com.vallanor.youmi.filemanager;

import android.graphics.Bitmap;

import java.io.InputStream;

public interface FileManager {
	
	/*
	 * 获得文件全路径
	 */
	String getFilePath(String filename);

	/*
	 * 保存文件到文件系統
	 */
	String saveFile(String filename, byte[] bytes);
	
	/*
	 * 保存圖片到文件系統
	 */
	String saveFile(String filename, Bitmap image);
	
	/*
	 * 保存文件到文件系統
	 */
	String saveFile(String filename, InputStream is);
	
	/*
	 * 拷贝文件到文件系统
	 */
	String copyFile(String filename);
	
	/*
	 * 从文件系统中加载文件
	 */
    byte[] loadFile(String filename) throws Exception;   
	
	/*
	 * 从文件系统中加载图片
	 */
    Bitmap loadAsBitmap(String filename, boolean highQuality) throws Exception;   

	/*
	 * 判断文件在文件系统是否存在
	 */
    boolean isFileExsit(String filename);
    
	/*
	 * 创建对应后缀名的文件
	 */
    String createFile(String filetype);

    /*
     * 删除文件系统中文件
     */
    void remove(String filename);
    
    /**
     * Clears the files this manager holds.
     */
    void removeAll();
}
