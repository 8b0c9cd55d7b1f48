/*
 * Keeps files in a Temps subfolder; createFile with a null or empty type gives a timestamp ending
 * in .tmp.
 */
package com.vallanor.youmi.filemanager;

class TempFileManager extends BaseFileManager {
	
    public TempFileManager() {    	
    	super();
    	
    	super.setDirs("Temps/");
    }

	@Override
    public String createFile(String filetype) {
		
		return (filetype == null || filetype.equals("")) ? super.createFile(".tmp") : super.createFile(filetype);
	}
}
