/*
 * Keeps files in a Medias subfolder; createFile with a null or empty type appends temp.jpg to the
 * timestamp.
 */
package com.vallanor.youmi.filemanager;

class MediaFileManager extends BaseFileManager {
	
    public MediaFileManager() {
    	super();
    	
    	super.setDirs("Medias/");
    }

	@Override
    public String createFile(String filetype) {
		
		return (filetype == null || filetype.equals("")) ? super.createFile("temp.jpg") : super.createFile(filetype);
	}
	
}
