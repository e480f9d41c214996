/*
 * Connects an app to an ad service, shows pop-up ad dialogs and caches pop-up images on disk.
 * ConnectQuMi creates the shared instance and display-ad helper only when they are missing, and
 * getQumiConnectInstance returns that instance, or null before any connect. initPopAd fetches
 * pop-up data on a background thread, stores the raw array in SharedCache and downloads each
 * picture through getbitmap. showPopUpAd and the handler build a PopUpAdDialog into the static
 * mDia, which canceldialog later dismisses. getcookie and savecookie read and write AdIdCache
 * entries through the static context.
 */
package com.valneno.sdkoffer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuMiConnect 
{
	/**
	 * One context for all instances and static methods; the constructor, showPopUpAd, initPopAd
	 * and getQumiConnectInstance(Context) each overwrite it, so getcookie and getbitmap use
	 * whichever context was set last.
	 */
	private static Context ctx ;
	
	private static QuMiConnect qumiConnectInstance = null;
	private static QuMiOffersService qumiOffers = null;
	private String QuMiOffersManager = "QuMiOffersManager";
	private static QumiDisplayAd qumiDisplayAd;
	public static String displayAdURLParams;
	View adView;
	private static String TEMP_STORGE_PATH_DIR = "/qumi/";
	private String TEMP_STORGE_PATH_FILE = null;
	public static boolean autoRefresh = true;
	Timer timer;
	Timer timer1;
	public static int myrtime;
	/**
	 * showPopUpAd still builds a dialog when this is false, but only shows it while it is true.
	 */
	static boolean popReady = true;
	private static Dialog mDia;
	
	/**
	 * Bound to the looper of the thread that creates the instance. Message 0 sleeps five seconds
	 * on that thread and then re-shows the existing mDia, so mDia must already be set; message 3
	 * builds and shows a fresh dialog; other codes are ignored.
	 */
	private Handler mPopHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case 0:
				MILog.e("QuMiConnect", "dismiss");
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mDia.show();
				break;
			case 3:
				mDia = new PopUpAdDialog(ctx, android.R.style.Theme_Translucent_NoTitleBar);
				mDia.show();
				break;
			}
					
		}
		
	};

	/**
	 * Builds and shows a new pop-up dialog, so it must be posted to a thread that can show
	 * dialogs.
	 */
	Runnable myruuu = new Runnable() {
		@Override
		public void run() {
			mDia = new PopUpAdDialog(ctx, android.R.style.Theme_Translucent_NoTitleBar);
			mDia.show();
		}
	};

	public static QuMiConnect getQumiConnectInstance()
	{
		return qumiConnectInstance;
	}
	
	/**
	 * Replaces the shared context even when the returned instance is still null.
	 */
	public static QuMiConnect getQumiConnectInstance(Context context) {
	    ctx = context;
		return qumiConnectInstance;
	}
	/**
	 * Hands the ids straight to ParamsBuilder, which builds the request parameters later read by
	 * initPopAd.
	 */
	public QuMiConnect(Context context, String appid, String appsec)
	{
		ctx = context;
		Log.i("qumi", "appid:"+appid);
		ParamsBuilder.requestQuMiConnect(context, appid, appsec);
	}

	/**
	 * Repeated calls with different ids keep the first instance and first display-ad helper,
	 * because both are created only while null.
	 */
	public static void ConnectQuMi(Context context, String appid, String appsec)
	{
		if(qumiConnectInstance == null)
		{
			qumiConnectInstance = new QuMiConnect(context, appid, appsec);
		}
		MILog.i("QuMiConnect", "2");
		if(qumiDisplayAd == null)
		{
			qumiDisplayAd = new QumiDisplayAd(context);
		}
	}
	
	public void getDisplayAd(DisplayAdNotifier notifier)
	{
		
		// qumiDisplayAd is null until ConnectQuMi has run, so calling this earlier throws
		// NullPointerException.
		qumiDisplayAd.getDisplayAd(notifier);
	}
	
	public void showPopUpAd(Context context){
		this.ctx = context;
		MILog.e("showPopUpAd", "1");
		ConnectivityManager cwjManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // With no connectivity service or no active network, only a log line is written and mDia
	    // keeps its previous dialog.
	    if (cwjManager == null || cwjManager.getActiveNetworkInfo() == null) {
	        Log.i("qumi插屏", "网络不可用");
	    }else{
		mDia = new PopUpAdDialog(ctx, android.R.style.Theme_Translucent_NoTitleBar);
		if(popReady){
		mDia.show();
		}
	}
	}
	
	public static void canceldialog(){
	
		// Throws NullPointerException if no dialog has been created yet.
		mDia.dismiss();
		
	}
	
	public void initPopAd(final Context context){
		this.ctx = context;
		// The parameters are read on the calling thread; the request, parsing and downloads all
		// run on the new thread below.
		final String popUpAdURLParams = ParamsBuilder.getURLParams();
		Runnable task = new Runnable() {
			@Override
			public void run() {
			   String ret = HttpRequester.connectToURL("http://ads.example/api/sdk/intercut/get?", popUpAdURLParams+"&from=intercut");
			   
			   if(null != ret) {
					try {
						JSONObject obj = new JSONObject(ret);  
						// The reply must hold "state" and a "data" string that itself parses as a
						// JSON array whose elements carry "picture_url"; a missing key throws
						// JSONException and stops the remaining downloads.
						if(obj.getString("state").equalsIgnoreCase("success")) {
							JSONArray mobj = new JSONArray(obj.getString("data"));
							final SharedCache sgg = new SharedCache(ctx, "qupoptu");
							sgg.getInt("previous");
							final SharedCache ssg = new SharedCache(ctx, "qupoptuarray");
							
							ssg.putValue("previousarr", mobj.toString());
							for(int i = 0; i < mobj.length(); i++){
							    String image_url = ((JSONObject)mobj.get(i)).getString("picture_url");
							getbitmap(image_url);}
						}
						else
							Log.e("状态", "状态读取fail");
					} catch (JSONException e) {
						e.printStackTrace();
					}
			   }
				
			}
		};
		
		Thread mthread = new Thread(task);
		mthread.start();
		// Logged right after the thread starts, before any download has finished.
		MILog.e("down", "download succeed");
	    
	}
	
	private Bitmap getbitmap(String image_url) {

		Bitmap btmp = null;
		HttpURLConnection conn = null;
		FileOutputStream fops = null;

		try {

			URL myimageurl = new URL(image_url);

			conn = (HttpURLConnection) myimageurl.openConnection();

			conn.setConnectTimeout(6000);

			conn.setDoInput(true);

			conn.connect();

			InputStream is = conn.getInputStream();

			// 设置文件名(从url中获取文件名)

			String[] urlArr = new URL(image_url).toString().split("/");

			// 设置文件路径
			TEMP_STORGE_PATH_FILE = TEMP_STORGE_PATH_DIR + urlArr[urlArr.length - 1];
			boolean needDownload = true;
			// getContentLength gives -1 when the server sends no length, so the size check below
			// cannot match then.
			final long size = conn.getContentLength();		
			String mfilepath = null;
			// External storage is used only while mounted; otherwise the app's private files
			// directory holds the cache.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				mfilepath = Environment.getExternalStorageDirectory().getAbsolutePath() + TEMP_STORGE_PATH_FILE;
			}else{
			    String retPath = ctx.getFilesDir().getPath();
				mfilepath = retPath + TEMP_STORGE_PATH_FILE;
			}

			File tmpFile = new File(mfilepath);

			// Both branches clear the download flag, so an existing non-empty file is reused whatever
			// its size compared with the content length.
			if (tmpFile.length() > 0) {
				FileInputStream fips = new FileInputStream(tmpFile);// 获得下载了的文件的大小
				long tmpSize = fips.available();
			    fips.close();
				if (tmpSize == size) {// 如果相等，则取本地的图片进行显示

					needDownload = false;

				} else {
					
					needDownload = false;
				}

			} else {// 如果文件不存在或为空，则创建文件夹

				File filetocr;
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					filetocr = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +TEMP_STORGE_PATH_DIR);
				}else{
				    filetocr = new File(ctx.getFilesDir().getPath(),"/qumi");
				}
				// Creates the folder first so createNewFile below does not fail for a missing
				// parent.
				filetocr.mkdirs();

			}
			

			// Only a missing or empty file is written. The stream is decoded and stored re-encoded as PNG,
			// not as the original bytes.
			if (needDownload) {// 是否需要下载文件的标志位

				btmp = BitmapFactory.decodeStream(is);

				tmpFile.createNewFile();

				fops = new FileOutputStream(tmpFile);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				// If the stream does not decode, btmp is null here and compress throws, which the
				// outer catch turns into a null result.
				btmp.compress(Bitmap.CompressFormat.PNG, 100, baos);

				byte[] bitmapByte = baos.toByteArray();

				ByteArrayInputStream bis = new ByteArrayInputStream(bitmapByte);

				byte[] b = new byte[bis.available()];

				int len;

				while ((len = bis.read(b)) != -1) {

					fops.write(b, 0, len);

				}

				if (bis != null) {

					bis.close();}
			

				if (fops != null) {

					fops.close();

				}

			}

			// Decodes from the stored file so the returned bitmap matches the cached PNG; the
			// network stream is used only when no file exists.
			if (tmpFile.exists()) {

				FileInputStream fis = new FileInputStream(tmpFile);

				btmp = BitmapFactory.decodeStream(fis);

				fis.close();

			} else {

				btmp = BitmapFactory.decodeStream(is);

			}

			conn.disconnect();

			is.close();
			
		

		} catch (Exception e) {

			Log.i("qumi", "1001");
		} finally {
			// Closes the file stream and connection again on every path, including when an
			// exception skipped the earlier closes.
			try {
				if (fops != null) {
					fops.close();
				}
			} catch (Exception e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
		}

		return btmp;

	}

	
	
	public static String getcookie(String cacheName, String Key){

		// A new AdIdCache is built on each call over the static context, which is null until a
		// context has been set.
		AdIdCache banAdCache = new AdIdCache(ctx, cacheName);

		String tmstring = banAdCache.getValue(Key);
		return tmstring;
	}

public static void savecookie(String cacheName, String Key, String value){
		
		AdIdCache banAdCache = new AdIdCache(ctx, cacheName);

		banAdCache.putValue(Key, value);

	}
	
}
