/*
 * Stores and reads files under one cache folder on external storage, plus a subfolder that a
 * subclass appends once through setDirs. Every public method turns the caller's name into a path
 * with getFilePath, which keeps only the last one or two parts of the name, so sources with the
 * same tail map to the same file and replace each other. Saves and copies print their errors and
 * report them through the returned value, while loadFile and loadAsBitmap may still throw.
 */
package com.vallanor.youmi.filemanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

class BaseFileManager implements FileManager {

	/**
	 * Base folder path ending in a slash, so names are appended straight onto it; stays null if no
	 * external storage directory is returned.
	 */
	protected String _basePath = null;

	public BaseFileManager() {
		File sdCard = Environment.getExternalStorageDirectory();
		if (sdCard != null) {
			_basePath = sdCard.toString() + "/"+ "jingdai" + "/Caches/";

			File basePath = new File(_basePath);
			// mkdirs creates every missing level of the cache path, which setDirs depends on
			// because it creates only one level.
			if (!basePath.exists()) {
				try {
					basePath.mkdirs();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Appends to the base path rather than replacing it, so a second call nests one level deeper;
	 * dir must end in a slash for names to join correctly. mkdir creates only the last level, so
	 * the base folder must already exist.
	 */
	protected void setDirs(String dir) {
		_basePath += dir;
		File tempPath = new File(_basePath);
		if (!tempPath.exists()) {
			tempPath.mkdir();
		}
	}

	protected String getDirs() {
		return _basePath;
	}

	protected String getFileName(String filename) {
		int position = filename.lastIndexOf('/');
		if (position != -1) {
			if (filename.startsWith("http") || filename.startsWith("https:")) {
				int temp = filename.substring(0, position).lastIndexOf('/');
				if (temp != -1) {
					position = temp;
				}
			}
			filename = filename.substring(position + 1).replaceAll("/", "_");
		}
		
		return filename;
	}
	
	@Override
	public String getFilePath(String filename) {
		if (filename == null)
			return null;
		return _basePath + getFileName(filename);
	}
	
	@Override
	public String saveFile(String filename, byte[] bytes) {
		 
		String filePath = "";
	      FileOutputStream fos = null;

	      try {
	      	filePath = getFilePath(filename);
	  		File file = new File(filePath);
	  		if (!file.exists()) {
	  			file.createNewFile();
	  		}
		
	  		// Opening the stream truncates any file already there, so saving under a name used
	  		// before replaces the old content.
	  		fos = new FileOutputStream(file);
		    fos.write(bytes);
		    fos.flush();
	  		
	      } catch (Exception e) {
	          e.printStackTrace();
	          filePath = null;
	      }
	      finally {
	          try {
	              if (fos != null) {
	                  fos.close();
	              }
	          }
	          catch (Exception e) {
	              e.printStackTrace();
	          }
	      }
	     
		// null tells the caller that the write failed.
		return filePath;
	}

	@Override
	public String saveFile(String filename, Bitmap image) {
			
		String filePath = "";
	
		if (image == null)
			return filePath;
	
		FileOutputStream fos = null;
	
		try {
			filePath = getFilePath(filename);
			
			File file = new File(filePath);
			if (!file.exists()) {
				file.createNewFile();
			}
	
			fos = new FileOutputStream(file);
			image.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.flush();
	
		} catch (Exception e) {
			e.printStackTrace();
			filePath = "";
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
		return filePath;
	}

	@Override
	public String saveFile(String filename, InputStream is) {
		
		String filePath = "";

		if (filename == null || is == null)
			return filePath;

		FileOutputStream fos = null;
		BufferedInputStream bis = null;

		try {
			filePath = getFilePath(filename);
	
			File file = new File(filePath);
			if (!file.exists()) {
				file.createNewFile();
			}
	
			byte[] buf = new byte[1024];
	
			fos = new FileOutputStream(file);
			bis = new BufferedInputStream(is);
	
			int size;
			while ((size = bis.read(buf)) != -1) {
				fos.write(buf, 0, size);
			}
	
			fos.flush();
	
		} catch (Exception e) {
			e.printStackTrace();
			// null tells the caller that the stream was not saved whole.
			filePath = null;
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	
			try {
				if (bis != null) {
					bis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
		return filePath;
	}

	@Override
	public String copyFile(String filename) {
		 
		String filePath = getFilePath(filename);
		FileOutputStream fos = null;
		FileInputStream fis = null;
	      
	      try {
	  		File fdst = new File(filePath);
	  		File forg = new File(filename);
	  		if (!fdst.exists()) {
	  			fdst.createNewFile();
	  		}
		
	  		fis = new FileInputStream(forg);
	  		fos = new FileOutputStream(fdst);
		
	  		byte[] buf = new byte[1024];
		
	  		int size;
	  		while ((size = fis.read(buf))!= -1) {
	  			fos.write(buf, 0, size);
	  		}
		    
	  		fos.flush();
		
	      } catch (Exception e) {
	          e.printStackTrace();
	          // null tells the caller that the copy failed.
	          filePath = null;
	      }
	      finally {
	          try {
	              if (fos != null) {
	                  fos.close();
	              }
	          }
	          catch (Exception e) {
	              e.printStackTrace();
	          }

	          try {
	              if (fis != null) {
	                  fis.close();
	              }
	          }
	          catch (Exception e) {
	              e.printStackTrace();
	          }
	      }

	      return filePath;
	}
	
	@Override
	public byte[] loadFile(String filename) throws Exception  {
		 
		byte[] buffers = null;
	      FileInputStream fis = null;

	      try {
	      	File file = new File(getFilePath(filename));
	  		if (file.exists()) {
	  			fis = new FileInputStream(file);
	  			
	  			buffers = new byte[(int) file.length()];
	      		fis.read(buffers);
	  		}
	      } catch (Exception e) {
	          e.printStackTrace();
	          throw e;
	      }
	      finally {
	          try {
	              if (fis != null) {
	                  fis.close();
	              }
	          }
	          catch (Exception e) {
	              e.printStackTrace();
	          }
	      }
	     
		return buffers;
	}

	@Override
	public Bitmap loadAsBitmap(String filename, boolean highQuality) throws Exception {
		
		Bitmap image = null;
	    FileInputStream fis = null;
	
	    try {
	    	String filePath = getFilePath(filename);
			File f = new File(filePath);
			if (f.exists()) {
	
		    	BitmapFactory.Options opts = new BitmapFactory.Options();
		    	opts.inScaled = false;
	
		    	// A sample size of 2 decodes at half width and height, a quarter of the pixels; 0
		    	// is treated as 1, full size.
		    	opts.inSampleSize = (highQuality ? 0 : 2);
		    	
		        fis = new FileInputStream(f);
		        image = BitmapFactory.decodeStream(fis, null, opts);
			}
	    }  catch (OutOfMemoryError e) {
	        System.gc();
	        image = null;
		} catch (Exception e) {
	        e.printStackTrace();
	        image = null;
	    }
	    finally {
	        // Closing here can throw, which is one way this method passes an exception up.
	        if (fis != null) {
				fis.close();
			}
	    }
		return image;
	}

	@Override
	public boolean isFileExsit(String filename) {
		 
		File file = new File(getFilePath(filename));
	    
	    return (file != null && file.exists());
	}

	@Override
	public String createFile(String filetype) {
		
		SimpleDateFormat  formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");   
		Date curDate   =   new Date(System.currentTimeMillis());   
		String time = formatter.format(curDate);   
		String filepath = getDirs() + time + filetype;
		
		try {
			File file = new File(filepath);
			file.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return filepath;
	}
	
	/*
	 * 递归删除文件夹中的文件
	 */
    private void deleteFile(File file) {

    	try {
	    	if (file.exists()) {
	    		if(file.isFile()){
	    			file.delete();
	    		  
	    		} else if (file.isDirectory()) { 
	    		   // Only files are deleted; folders, including the one passed in, are kept, so
	    		   // removeAll leaves the cache folders ready for later saves.
	    		   File[] fl = file.listFiles(); 
	    		   for(int i=0;i< fl.length;i++){ 
	    			  deleteFile(fl[i]); 
	    		   } 
	    
	    		} 
	    	}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
	}
    
	@Override
	public void remove(String filename) {
		
    	deleteFile(new File(getFilePath(filename)));
	}

	@Override
	public void removeAll() {
		
    	// _basePath already includes the subclass's subfolder, so this empties only this manager's
    	// own folder.
    	deleteFile(new File(_basePath));
	}
	
}
