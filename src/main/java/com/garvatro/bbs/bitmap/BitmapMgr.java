/*
 * Keeps one shared store of bitmaps keyed by file path, backed by a SoftRefHashMap, and moves
 * bitmaps between that store and files. getBitmapFromCache tries memory first, then decodes the
 * file at half size and caches it, and returns null otherwise; save writes a bitmap to a file for
 * such later reads. clearInstance empties the store and lets getInstance build a new one.
 */
package com.garvatro.bbs.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapMgr{
	public static final String TAG = "BitmapMgrTAG";
	private static BitmapMgr instance;
	SoftRefHashMap hash;
	
	public boolean isFileExist(String filename) {
		if(filename!=null){
			File file = new File(filename);
			return file.exists();
		}
		return false;
	}
	
	/**
	 * Replaces any existing file and compresses at quality 100, as PNG when the name ends with
	 * "png" and as JPEG otherwise.
	 */
	public void save(String filename,Bitmap bitmap) throws IOException  
	{
		if(bitmap != null){
			File file = new File(filename);
			if (file.exists()) {
				file.delete();
			}
			if (!file.exists()) {
				file.createNewFile();
				FileOutputStream fOut = null;
				try {
					fOut = new FileOutputStream(file);
				} catch (FileNotFoundException e) { 
				}
				if(filename.endsWith("png")){
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				}else{
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				}
				try {
					fOut.flush();
				} catch (IOException e) { 
				}
				try {
					fOut.close();
				} catch (IOException e) { 
				}
			}
		}
	}
	
	/**
	 * Synchronized so concurrent first calls share one instance.
	 */
	public static synchronized BitmapMgr getInstance(){
		
		if(instance==null)
		{
			instance=new BitmapMgr();
		}
		return instance;
		
	}
	public BitmapMgr()
	{
		hash=new SoftRefHashMap();
		
	}
	public void clearInstance()
	{
		if(hash!=null)
		{
			// SoftRefHashMap.clear recycles the cached bitmaps, so bitmaps handed out earlier must
			// not be drawn afterwards.
			hash.clear();
		}
		instance=null;
	}
	
	public Object get(Object key) {  
		return hash.get(key);  
	}
	
	public Object put (Object key, Object value){  
		return hash.put(key, value);
	} 
	
	public Object remove(Object key){
		return hash.remove(key);
	} 
	
	public void clear(){
		hash.clear();
	} 
	
	public boolean peekObject(Object key){
	
		return this.get(key) != null;
	}
	
	public Bitmap getBitmapFromCache(String path) {
		Log.d(TAG, "get bitmap by path ->" + path);
		Bitmap bitmap = null; 
		if(!TextUtils.isEmpty(path)){
			Object data = get(path);
			if (data != null && data instanceof Bitmap) {
				Log.d(TAG, "from cache");
				bitmap = (Bitmap) data;
			}else if(isFileExist(path)) {
				Log.d(TAG, "from file");
				BitmapFactory.Options o = new BitmapFactory.Options();  
				// Decodes at half width and height, e.g. an 800x600 file gives a 400x300 bitmap
				// with a quarter of the pixels.
				o.inSampleSize = 2;  
				bitmap = BitmapFactory.decodeFile(path,o); 
				put(path,bitmap);
			}else{
				Log.d(TAG, "not in sdcard and not in cache");
			}   
		}else{
			Log.d(TAG, "not in sdcard and not in cache");
		}
		return bitmap;   
	}
	
}
