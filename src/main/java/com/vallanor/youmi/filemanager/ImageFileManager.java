/*
 * Keeps images in an Images subfolder; createFile with a null or empty type appends temp.jpg to
 * the timestamp.
 */
package com.vallanor.youmi.filemanager;

class ImageFileManager extends BaseFileManager {
		
    public ImageFileManager() {
    	super();
    	
    	super.setDirs("Images/");
    }

	@Override
    public String createFile(String filetype) {
		
		return (filetype == null || filetype.equals("")) ? super.createFile("temp.jpg") : super.createFile(filetype);
	}
}
