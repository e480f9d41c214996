/*
 * Builds a pop-up ad dialog. The two-argument constructor reads a cached JSON array of ads and
 * picks the entry after the last one shown. It then downloads and caches that entry's picture,
 * sizes it to the screen and pins a close button to its top-right corner. A click on the picture
 * either starts a download of the advertised package or opens the target URL in QuMiActivity, each
 * preceded by a background click report, and a display report is sent once the ad is laid out. The
 * static QuMiConnect.popReady flag records whether the dialog ended up with content.
 */
package com.valneno.sdkoffer;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ODPU extends Dialog {

	/**
	 * Subdirectory, under external storage or the app's files dir, where pictures fetched by
	 * getbitmap are cached; the close-icon lookup builds its path from it too.
	 */
	private static String TEMP_STORGE_PATH_DIR = "/qumi/";
	/**
	 * Set on each getbitmap call to the cache directory plus the last path segment of the picture
	 * URL.
	 */
	private String TEMP_STORGE_PATH_FILE = null;

	/**
	 * Notification fields are filled only by the themed constructor and are reused by downFile.
	 */
	private Notification notification;
	private PendingIntent pendingIntent;
	private NotificationManager notificationManager;
	private Context mcontext;
	/**
	 * Query string shared by the click and display reports, refreshed from BCC each time the
	 * themed constructor runs; the report threads read it when they send.
	 */
	public static String popUpAdURLParams = null;
	public ODPU(Context context) {
		super(context);
		mcontext = context;
		String image_url=null;
		ImageView mimage1 = new ImageView(getContext());

		Bitmap bitmapImage = getbitmap(image_url);
		mimage1.setImageBitmap(bitmapImage);			
		mimage1.setId(0x6aaa252d);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(lp1);
		RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(lp1);
		// Passing -1 (RelativeLayout.TRUE) makes CENTER_IN_PARENT apply, so the picture sits in
		// the middle of the container.
		lp5.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		// These anchor rules need the id set on the picture above; the star ends up aligned with
		// the picture's top and right edges.
		lp2.addRule(RelativeLayout.ALIGN_TOP, mimage1.getId());
		lp2.addRule(RelativeLayout.ALIGN_RIGHT, mimage1.getId());
		ImageView mimage2 = new ImageView(getContext());		

		mimage2.setImageResource(android.R.drawable.btn_star_big_on);
		RelativeLayout container = new RelativeLayout(getContext());
		container.addView(mimage1, lp5);
		container.addView(mimage2, lp2);
		this.setContentView(container);  
		getWindow().setLayout(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
	}

	public ODPU(Context context, int theme) {
		super(context, theme);
		mcontext = context;

		// The pending intent wraps an empty Intent flagged to reorder to front, and the
		// notification is shown later by downFile.
		notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download_done;
		notification.tickerText = "下载";
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		pendingIntent = PendingIntent.getActivity(mcontext, 0, intent, 0);
		notificationManager = (NotificationManager) mcontext.getSystemService(Context.NOTIFICATION_SERVICE);
		popUpAdURLParams = BCC.getURLParams();
		String image_url=null;
		// previousarr holds the JSON array of pop-up ads, and previous holds the index of the next
		// one to show; that index is written back as lastsh + 1 only after a successful display.
		String tempstr =new SA(mcontext,"qupoptuarray").getValue("previousarr");
		SA adcache3 = new SA(mcontext,"qupoptu");
		int lastsh=adcache3.getInt("previous");//得到第几个		
		JSONObject objtoshow=null;
		if(tempstr!=null){
			try {
				JSONArray mobj3 = new JSONArray(tempstr);
				// Wraps round to the first ad once the index passes the end, e.g. length 3 and
				// stored index 3 gives index 0.
				if(lastsh>=mobj3.length()){
					lastsh=0;
				}
				objtoshow = (JSONObject) mobj3.get(lastsh);
				image_url=objtoshow.getString("picture_url");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// If the array or entry couldn't be read, the dialog gets no content view and popReady
			// is false.
			if(objtoshow==null){
				QuMiConnect.popReady=false;
				return;
			}
			
			ImageView mimage1 = new ImageView(getContext());

			Bitmap bitmapImage = getbitmap(image_url);

			mimage1.setImageBitmap(bitmapImage);			
			mimage1.setId(0x6aaa252d);
			String adClickURL = "";
			String appName = "";
			String advertiseId = "";
			int formatType = 0;
			int adType = 0;
			String trackId = "";
			String mPackageName ="";
			try {
				adClickURL = objtoshow.getString("target_url");
				appName = objtoshow.getString("app_name");
				advertiseId = objtoshow.getString("ad_id");
				formatType = objtoshow.getInt("layout_format");
				adType = objtoshow.getInt("click_event");
				trackId = objtoshow.getString("track_id");
				mPackageName = objtoshow.getString("package_name");
				// Saves the ad and track ids under the package name in qmppid, which PRT reads
				// when that package is installed. If any field above is missing, the JSON
				// exception skips these saves and the remaining fields keep their empty or zero
				// defaults.
				BS banAdCache = new BS(mcontext, "qmppid");
				banAdCache.putValue("pop" + mPackageName, advertiseId);
				banAdCache.putValue("popt" + mPackageName, trackId);
			} catch (JSONException e) {

				e.printStackTrace();
			}
			
			// Final copies let the anonymous click listener capture the values.
			final String advertiseIdtous =advertiseId;
			final int adTypet =adType;
			final String adClickURLt = adClickURL;
			final String appNamet = appName;
			final String mPackageNamet = mPackageName;
			final String trackIdt=trackId;
			mimage1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// click_event 2 starts a package download, 1 opens the target URL, and any
					// other value only logs.
					if (adTypet == 2) {
						SA apptime = new SA(mcontext, "qumipAppStats");
						// pdStart is written by downFile when a download begins. The click is
						// reported every time, even when the download itself is skipped.
						long lastdsTime = apptime.getLong(mPackageNamet+ "pdStart");
						onAdClicked(advertiseIdtous,trackIdt);
						// 两分钟内不重复下载
						if (System.currentTimeMillis() - lastdsTime > 120000) {
							ODPU.this.downFrUrl(adClickURLt, appNamet, advertiseIdtous,trackIdt, mPackageNamet);
						}
						
					} else if (adTypet == 1) {
						onAdClicked(advertiseIdtous,trackIdt);
						jumpToUrl(adClickURLt, appNamet, advertiseIdtous,trackIdt);
					} else {
						QL.i("广告类型", "非跳转非打开网页");
					}

				}

				private void onAdClicked(final String advertiseId,
						final String trackId) {
					// The request runs on its own thread so the click handler returns at once, and
					// its reply is discarded.
					new Thread(new Runnable() {
						public void run() {
							BDS.connectToURL(
									"http://cut.adnetwork.example/api/sdk/intercut/stat/clicked?"
											, popUpAdURLParams
											+ "&ad_id=" + advertiseId
											+ "&track_id=" + trackId
											+ "&from=intercut" // 来自插屏广告
											+ "&");
						}
					}).start();
				}

				/**
				 * 跳转到广告连接地址
				 * 
				 * @param adClickURL
				 */
				private void jumpToUrl(String adClickURL, String appName,
						String advertiseId,String trackId) {

					// FLAG_ACTIVITY_NEW_TASK is needed because the dialog's context may not be an
					// Activity.
					if (adClickURL != null) {
						Intent intent = new Intent(ODPU.this.getContext(),
								QuMiActivity.class); // 直接跳转打开网页
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("includeUrl", adClickURL);
						ODPU.this.getContext().startActivity(intent);// 调网页
					}
				}
			});
			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Sizing uses the shorter screen side, so the same dimensions result in either
			// orientation.
			DisplayMetrics dm = mcontext.getResources().getDisplayMetrics();

			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;
			screenWidth = screenWidth > screenHeight ? screenHeight
					: screenWidth;
			// Without a picture the dialog gets no content view and the index is not advanced, so
			// the same ad is tried next time.
			if (bitmapImage == null) {
				QuMiConnect.popReady=false;
			} else {
				// In both branches the width is 4/5 of the short side and the height follows the
				// image's aspect ratio; above 690 px the factor becomes 7/10. Example: side 720
				// and image 600x900 gives 720*900/600 = 1080, so the size is 504 x 756.
				if (bitmapImage.getHeight() >= bitmapImage.getWidth()) {
					lp1 = new RelativeLayout.LayoutParams(screenWidth * 4 / 5,
							((screenWidth * bitmapImage.getHeight()) / bitmapImage
									.getWidth()) * 4 / 5);
					if (screenWidth > 690) {
						lp1 = new RelativeLayout.LayoutParams(
								screenWidth * 7 / 10,
								((screenWidth * bitmapImage.getHeight()) / bitmapImage
										.getWidth()) * 7 / 10);
					}

				} else {
					lp1 = new RelativeLayout.LayoutParams(screenWidth * 4 / 5,
							((screenWidth * bitmapImage.getHeight()) / bitmapImage
									.getWidth()) * 4 / 5);
					if (screenWidth > 690) {
						lp1 = new RelativeLayout.LayoutParams(
								screenWidth * 7 / 10,
								((screenWidth * bitmapImage.getHeight()) / bitmapImage
										.getWidth()) * 7 / 10);
					}
				}
				RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(lp1);
				lp5.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
				RelativeLayout.LayoutParams lp50 = new RelativeLayout.LayoutParams(lp1);
				lp50.width = 50;
				lp50.height = 50;

				RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(lp1);
				// Close-button side is 30 px below 350, 45 px below 500, and otherwise one twelfth
				// of the short side (720 gives 60).
				if (screenWidth < 350) {
					lp2.width = 30;
					lp2.height = 30;
				} else if (screenWidth < 500) {
					lp2.width = 45;
					lp2.height = 45;
				} else {
					int closeSize=screenWidth*1/12;
					lp2.width = closeSize;
					lp2.height = closeSize;
				}
				lp2.addRule(RelativeLayout.ALIGN_TOP, mimage1.getId());
				lp2.addRule(RelativeLayout.ALIGN_RIGHT, mimage1.getId());

				ImageView mimage2 = new ImageView(getContext());
				mimage2.setImageResource(android.R.drawable.presence_offline);
				// The close icon is replaced by a picture stored under the file name held in the
				// cpqmnamecook cookie; if that file is missing or can't be decoded, the system
				// offline icon stays.
				String mypicname = QuMiConnect.getcookie("qumicook", "cpqmnamecook");
				String mfilepath;
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {// 优先存储在sd卡里
					mfilepath = Environment.getExternalStorageDirectory()
							.getAbsolutePath() + TEMP_STORGE_PATH_DIR + mypicname;
				} else {
					String retPath;
					retPath = context.getFilesDir().getPath();
					mfilepath = retPath + TEMP_STORGE_PATH_DIR + mypicname;// 动态获取不是根目录

				}
				Bitmap mybitmap = getlocalbitmap(mfilepath);
				if(mybitmap!=null){
					mimage2.setImageBitmap(mybitmap);		
				}	

				// Closing is handed to QuMiConnect.canceldialog.
				mimage2.setOnClickListener(new View.OnClickListener() {
					// 点击消失关闭对话框
					public void onClick(View v) {
						QuMiConnect.canceldialog();
					}
				});

				RelativeLayout container = new RelativeLayout(getContext());

				container.addView(mimage1, lp5);
				container.addView(mimage2, lp2);
				setContentView(container);
				// The display report and index advance run only after the content view is set, so
				// an ad counts as shown only when its picture loaded.
				reportDisplayed(advertiseId,trackId);// 记录广告被显示
				adcache3.putInt("previous", lastsh + 1);// 这次弹了
				getWindow().setLayout(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				QuMiConnect.popReady=true;
			}// 如果获取的图片不为空
		}else{
			QuMiConnect.popReady=false;
		}

	}
	/**
	 * Creates a plain dialog with no ad content, notification or stored context.
	 */
	public ODPU (Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	/**
	 * 通知后台 广告被显示
	 *
	 * @param advertiseId
	 */
	private void reportDisplayed(final String advertiseId,final String trackId) {
		new Thread(new Runnable() {
			public void run() {
				
				String response = BDS.connectToURL(
						"http://cut.adnetwork.example/api/sdk/intercut/stat/displayed?"	,
						popUpAdURLParams + "&ad_id=" + advertiseId
								+ "&track_id=" + trackId
								+ "&from=intercut"//来自插屏广告
								+ "&");
						// A null or empty reply ends the thread quietly, and a reply that isn't
						// JSON or lacks state is swallowed.
						if (response == null || response.length() == 0) {
							return;
						}
			
						try {
							JSONObject object = new JSONObject(response);
							object.getString("state")
									.equalsIgnoreCase("success");
						} catch (JSONException ignored) {
						}
					}
		}).start();
	}


	protected void downFrUrl(String adClickURL, String appName,
			String advertiseId,String trackId, String packageName) {

		// A null target URL is ignored.
		if (adClickURL != null) {
			downFile(adClickURL, packageName, advertiseId, appName,trackId);
		}

	}
	private void downFile(final String url, final String packageName, final String advertiseId,
			final String appName, final String trackId) {
		Handler handler = new Handler();
		SA apptime = new SA(mcontext, "qumipAppStats");
		// The start time is recorded before notifying, so a click within the next two minutes
		// finds it and skips a repeat download.
		apptime.putLong(packageName + "pdStart", System.currentTimeMillis());
		notification.setLatestEventInfo(mcontext, "准备下载", "接收数据中,即将下载"
				+ appName, pendingIntent);
		// The ad id doubles as the notification id, so a non-numeric id throws
		// NumberFormatException here, before Qcaa is started.
		notificationManager.notify(Integer.valueOf(advertiseId), notification);
		// Qcaa is given the same numeric id that was used for the notification.
		new Qcaa(mcontext, url, Integer.valueOf(advertiseId), appName,
				packageName,trackId).start();

	}
	/*
	 * 当前窗口焦点值发生改变
	 * 
	 * @see android.app.Dialog#onWindowFocusChanged(boolean)
	 */ 

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	/**
	 * Returns null when the file is missing or unreadable; decodeStream also yields null for data
	 * that isn't an image.
	 */
	private Bitmap getlocalbitmap(String mfilepath){
		Bitmap bitmap = null;
		try {
			FileInputStream fis = new FileInputStream(mfilepath);
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (IOException e) {
		}
		return bitmap;
		
	}
	/**
	 * Fetches a picture through a file cache. On a first fetch the network stream is decoded,
	 * re-encoded as PNG at quality 100 and written out, and the result comes from decoding that
	 * file again. Any exception returns whatever bitmap was decoded before it, otherwise null.
	 */
	private Bitmap getbitmap(String image_url){
		Bitmap bitmap = null;
		HttpURLConnection conn = null;
		FileOutputStream fops = null;
		try {
			URL picurl = new URL(image_url);

			conn = (HttpURLConnection) picurl.openConnection();
			conn.setConnectTimeout(6000);//设置超时
			conn.setDoInput(true);
			conn.connect();
			//使用输入流
			InputStream is = conn.getInputStream();
			
			// Cache name is the URL's last segment, e.g. a URL ending in img/ad1.png maps to
			// /qumi/ad1.png.
			String[] temp = picurl.toString().split("/");
			TEMP_STORGE_PATH_FILE = TEMP_STORGE_PATH_DIR + temp[temp.length - 1];
			long size = conn.getContentLength();// 文件的大小
			String mfilepath;
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {// 优先存储在sd卡里
				mfilepath = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + TEMP_STORGE_PATH_FILE;
			} else {
				mfilepath = mcontext.getFilesDir().getPath()
						+ TEMP_STORGE_PATH_FILE;// 动态获取不是根目录

			}
			boolean needDownload = false;
			File tmpFile = new File(mfilepath);
			// Any non-empty cached file is used as it is, whatever its size compared with the
			// server's content length.
			if (tmpFile.length() > 0) {
				FileInputStream fips = new FileInputStream(tmpFile);
				long tmpSize = fips.available();// 已经存在的文件大小

				fips.close();
				if (tmpSize == size) {
					needDownload = false;
				} else {
					needDownload = false;
				}
			} else {
				needDownload = true;
				File filetocr;
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					filetocr = new File(Environment.getExternalStorageDirectory()
							.getAbsolutePath() + TEMP_STORGE_PATH_DIR);
					
				} else {
					filetocr = new File(mcontext.getFilesDir().getPath(), "/qumi");
				}

				// Creates the cache directory so the file can be created below.
				filetocr.mkdirs();
			}
			if (needDownload) {
				bitmap = BitmapFactory.decodeStream(is);
				tmpFile.createNewFile();
				fops = new FileOutputStream(tmpFile);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				byte[] bitmapByte = baos.toByteArray();
				ByteArrayInputStream bis = new ByteArrayInputStream(bitmapByte);
				byte[] b = new byte[bis.available()];

				int len = 0;
				while ((len = bis.read(b)) != -1) {
					fops.write(b, 0, len);
				}

				if (bis != null) {
					bis.close();
				}
				if (fops != null) {
					fops.close();
				}
			}
			// Whichever path was taken, the bitmap comes from the cache file whenever that file
			// exists.
			if (tmpFile.exists()) {
				FileInputStream fis = new FileInputStream(tmpFile);
				bitmap = BitmapFactory.decodeStream(fis);
				fis.close();
			} else {
				bitmap = BitmapFactory.decodeStream(is);
			}
			conn.disconnect();
			is.close();
		} catch (Exception e) {
		} finally {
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
		return bitmap;
		
	}
	
}
