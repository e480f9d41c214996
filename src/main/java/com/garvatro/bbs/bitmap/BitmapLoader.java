/*
 * Downloads images on a pool of up to three threads and reports each result to a Handler. start
 * builds a BitmapDownloader for a URL and its cache file path from FileUtils, executeRunnable
 * queues it, and run fetches the image, stores it on disk and in memory through BitmapMgr, saves
 * any Set-Cookie values through ZHttpTask, then posts a message. stop shuts the pool and detaches
 * the handler; a later start recreates the pool, but with no handler its results are not posted.
 */
package com.garvatro.bbs.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.garvatro.bbs.common.FileUtils;
import com.garvatro.bbs.common.NetUtils;
import com.garvatro.bbs.http.ZHttpTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class BitmapLoader {
	public static String TAG = "BitmapMgrTAG";
	/**
	 * Bundle keys of a result message: the URL, the cache path, and retCode, which is 0 on success
	 * or -1 on failure.
	 */
	public static String HANDLE_KEY_URL = "url";
	public static String HANDLE_KEY_PATH = "path";
	public static String HANDLE_KEY_RETCODE = "retCode";
	
	/**
	 * Created lazily by executeRunnable and dropped by stop.
	 */
	private ExecutorService executorServicel;
	public Handler handler; 
	
	public BitmapLoader(Handler handler){
		this.handler = handler;
	}
	
	/**
	 * A null url is ignored; a non-empty cookie is sent as a Cookie header on each attempt.
	 */
	public void start(String url,String cookie){
		Log.d(TAG, "start=>>url is->"+url);
		if(url!=null){
			BitmapDownloader bd = new BitmapDownloader(url,FileUtils.getImageCacheFilePath(url),cookie);
			executeRunnable(bd);
		}
	}
	
	public void start(String url){
		Log.d(TAG, "start=>>url is->"+url);
		if(url!=null){
			BitmapDownloader bd = new BitmapDownloader(url,FileUtils.getImageCacheFilePath(url));
			executeRunnable(bd);
		}
	}
	
	public void stop(){
		if (this.executorServicel != null) {
			// shutdownNow interrupts running downloads and discards queued ones.
			this.executorServicel.shutdownNow();
			this.executorServicel = null;
		}
		if (handler != null){
			// Drops messages posted but not yet handled; downloads still running then see a null
			// handler and post nothing.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		
	}
	
	public void executeRunnable(Runnable runnable) {
		if (runnable == null)
			throw new NullPointerException();
		if (executorServicel == null) {
			executorServicel = Executors.newFixedThreadPool(3);
		}
		try {
			executorServicel.execute(runnable);
		} catch (RejectedExecutionException e) {
			// the pool was shut down; recreate it and retry once
			executorServicel = null;
			executorServicel = Executors.newFixedThreadPool(3);
			try {
				executorServicel.execute(runnable);
			} catch (RejectedExecutionException e2) {
				
			}
		}
	}
	
	public class BitmapDownloader implements Runnable {
		private String url;
		private String path;
		private String cookie;
		private Bitmap bitmap;  
		public BitmapDownloader(String url,String path) {
			this.url = url;
			this.path = path;
		}
		public BitmapDownloader(String url,String path,String cookie) {
			this.url = url;
			this.path = path;
			this.cookie = cookie;
		}
		@Override
		public void run() {
			Log.d(TAG, "run()=>>");
			int retCode = -1;
			int replyTime = 5;
			// Up to 5 attempts; the loop only repeats when no connection could be opened. Any
			// exception, or content that is not an image, ends the tries and posts retCode -1.
			while (retCode == -1 && replyTime-- > 0){
				HttpURLConnection con = NetUtils.getConncetion(url); 
				try {   
					if (con != null) {
						con = NetUtils.getConncetion(url);
						if(!TextUtils.isEmpty(cookie)){
							con.addRequestProperty("Cookie", cookie);
						}
						con.setDoInput(true);    
						BitmapFactory.Options opt = new BitmapFactory.Options(); 
						
						InputStream is = con.getInputStream();
						bitmap = BitmapFactory.decodeStream(is, null, opt);    
						Log.d(TAG, "download was finished->"+url+"  file->"+path); 
									
						Map<String, List<String>> headers = con.getHeaderFields();
						if (!headers.isEmpty()) {
							Set<String> keys = headers.keySet();
								
							// Header names are matched ignoring case, and the null key of the
							// status line is skipped; only the first matching header's values are
							// saved.
							for (String key : keys) {
								if (!TextUtils.isEmpty(key)
										&& key.compareToIgnoreCase("Set-Cookie") == 0){
									ZHttpTask.saveCookies(headers.get(key));
									break;
								}
							}
						}
						
						// Throwing here lands in the IOException handler, which ends the attempts
						// with retCode -1.
						if (bitmap == null) {
							throw new IOException("not an image");
						}
						if (path != null) {
							// cached bitmaps are reported by path, not passed in the message
							BitmapMgr.getInstance().save(path, bitmap);
							BitmapMgr.getInstance().put(path, bitmap);
							bitmap = null;
						}
						// retCode 0 ends the loop.
						retCode = 0;
					}else{
						continue;
					}
						
				} catch (IOException e) {
					Log.d(TAG, "IOException->"+url+"  file->"+path+"   ->exception>>" + e.toString());
					break;
				} catch (Exception e) {
					Log.d(TAG, "Exception->"+url+"  file->"+path+"   ->exception>>"+e.toString());
					break;
				} finally {
					// Each attempt's connection is closed, whether it succeeded or failed.
					if(con!=null){
						con.disconnect();
					}
				}
			}
			// Receivers must handle two message shapes: obj holds the bitmap when path was null or
			// saving it failed; otherwise data holds the keys below.
			Handler handler = BitmapLoader.this.handler;
			// The handler field was read once into a local so a concurrent stop() that nulls it
			// cannot break this check-then-use.
			if(handler != null){
				Message message = handler.obtainMessage();
				if (bitmap == null) {
					Bundle data= new Bundle();  
					data.putString(HANDLE_KEY_URL, url);
					data.putString(HANDLE_KEY_PATH, path);
					data.putInt(HANDLE_KEY_RETCODE, retCode); 
					message.setData(data);
				}else {
					message.obj = bitmap; 
				}
				handler.sendMessage(message);
			} 
		}

	}
}
