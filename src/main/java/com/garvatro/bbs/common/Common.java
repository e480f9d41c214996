/*
 * Shared static helpers for the app: file persistence, a dated JSON cache, number and date parsing
 * and formatting, byte-size and distance formatting, password-based AES, hex conversion,
 * soft-keyboard control, spinner rotation and screen size. The cache pair works together:
 * saveCacheToFile writes the cache directory plus prefix plus today's yyyy-MM-dd, and
 * isExistForJsonCacheFile later strips the prefix, parses that date and compares its age with
 * CACHEEXPIRED. The public encrypt and decrypt must be used as a pair, since decrypt expects the
 * exact hex layout encrypt produces.
 */
package com.garvatro.bbs.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.garvatro.bbs.BaseApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 该帮助类被整个应用程序复用
 */
@SuppressLint("SimpleDateFormat")
public final class Common {
	public static String TAG = "Common";

	/**
	 * File-name prefix for cached lists; the cache name continues directly with the date, so the
	 * prefix carries its own separator.
	 */
	public static String CACHE_PREFIX = "js_root_list_";
	/**
	 * Age limit in days; a cache file is returned only while its day gap from today is strictly
	 * below this, so 89 days is kept and 90 is deleted.
	 */
	public static int CACHEEXPIRED = 90; // 缓存过期

	/**
	 * Always prints one decimal digit and at least one integer digit, so 0.5 becomes "0.5" and 2
	 * becomes "2.0".
	 */
	public static DecimalFormat myformat = new DecimalFormat("#####0.0");// 文件大小数字格式
	public static final String M = "M";// 单位兆
	public static final String KB = "K";// 单位千字节
	public static final String G = "G";// 单位吉字节
	public static final String B = "B";// 单位字节

	public static final String getString(int id) {

		// Resolves through the application context, so it works without an Activity.
		return BaseApplication.getInst().getResources().getString(id);
	}

	/**
	 * Returns true only when write, flush and close all finished; any open or write failure is
	 * logged and gives false. Content is encoded with the platform default charset.
	 */
	public static final boolean saveContextToFile(String filename,
			String content) {
		boolean result = false;
		try {

			FileOutputStream fOut = new FileOutputStream(filename);

			try {
				fOut.write(content.getBytes());

				fOut.flush();
			} finally {
				// Closing in finally releases the descriptor even when write or flush throws.
				fOut.close();
			}
			result = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the whole file as a String decoded with the platform default charset, an empty
	 * string for an empty file, and null when the file is missing or reading fails.
	 */
	public static final String loadContextFromFile(String filename) {
		String result = null;
		try {
			FileInputStream fIn = new FileInputStream(filename);
			ByteArrayOutputStream byteArray = new ByteArrayOutputStream();

			int len = 0;
			byte[] buffer = new byte[1024];
			// read returns -1 at end of stream, which ends the loop.
			while ((len = fIn.read(buffer)) > 0) {
				byteArray.write(buffer, 0, len);
			}
			fIn.close();
			result = byteArray.toString();

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return result;
	}

	public static void clearTempFile() {
	}

	public static boolean urlIsAvailable(String sUrl) {
		boolean result = false;
		try {
			URL url = new URL(sUrl);
			String filename = url.getFile();
			if (filename != null && filename.length() > 0) {
				result = true;
			}
		} catch (MalformedURLException e) {
		}
		return result;
	}

	/**
	 * Reads the device identifier from TelephonyManager; the result is whatever the platform
	 * returns and may be null.
	 */
	public static String getIMEI(Context context) {

		TelephonyManager mTelephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		return mTelephonyMgr.getDeviceId();

	}

	public static String getMSISDN(Context context) {

		TelephonyManager mTelephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyMgr.getLine1Number();
	}

	/**
	 * 读取第一次启动标识文件是否存在
	 * 
	 * @return
	 */
	public static boolean readFirst() {
		// The marker file "first.kxt" in the storage directory is the only state; readFirst and
		// writeFirst share this path.
		String fileName = FileUtils.getDirStorage() + "first" + ".kxt";
		File file = new File(fileName);

		return file.exists();

	}

	/**
	 * 创建第一次启动标识文件
	 */
	public static boolean writeFirst() {
		String fileName = FileUtils.getDirStorage() + "first" + ".kxt";
		File file = new File(fileName);
		boolean result = false;
		try {
			// createNewFile returns false when the marker already exists, so a second call reports
			// false without failing.
			result = file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Unparseable text yields 0, so a caller cannot tell "0" from bad input; "1e3" parses to
	 * 1000.0.
	 */
	public static float stringToFloat(String str) {
		float result = 0;
		try {

			result = Float.valueOf(str);
		} catch (NumberFormatException e) {
			result = 0;
		}
		return result;
	}

	/**
	 * null or non-integer text such as "12.5" yields 0.
	 */
	public static int stringToInt(String str) {
		int result = 0;
		try {

			result = Integer.valueOf(str);
		} catch (NumberFormatException e) {
			result = 0;
		}
		return result;
	}

	/**
	 * null or non-integer text yields 0.
	 */
	public static long stringToLong(String str) {
		long result = 0;
		try {

			result = Long.valueOf(str);
		} catch (NumberFormatException e) {
			result = 0;
		}
		return result;
	}

	public static final String formatDateTime() {
		return DateFormat.format("yyyy-MM-dd kk:mm:ss", Calendar.getInstance())
				.toString();
	}

	public static String getTodayDate() {
		return DateFormat.format("yyyy-MM-dd", Calendar.getInstance())
				.toString();
	}

	// 计算两个日期的时间间隔
	public static int getDaysInterval(String beginDate) throws ParseException {
		String endDate = DateFormat.format("yyyy-MM-dd", Calendar.getInstance())
				.toString();
		return getDaysInterval(beginDate, endDate);
	}

	/**
	 * Works on calendar days, not elapsed hours. Same year: difference of day-of-year. A later
	 * begin year is handled by swapping the arguments and negating. Otherwise the length of each
	 * year from the begin year up to the year before the end year is added. Example: begin at day
	 * 364 of a 365-day year, end at day 2 of the next: 2 - 364 = -362, plus 365 gives 3.
	 */
	public static int getDaysInterval(String beginDate, String endDate)
			throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Date bDate = format.parse(beginDate);
		Date eDate = format.parse(endDate);
		Calendar d1 = new GregorianCalendar();
		d1.setTime(bDate);
		Calendar d2 = new GregorianCalendar();
		d2.setTime(eDate);

		int days = d2.get(Calendar.DAY_OF_YEAR) - d1.get(Calendar.DAY_OF_YEAR);
		int y2 = d2.get(Calendar.YEAR);
		if (d1.get(Calendar.YEAR) > y2) {
			return -getDaysInterval(endDate, beginDate);
		}
		if (d1.get(Calendar.YEAR) != y2) {
			// Cloned so the year-stepping loop does not alter the calendar set from bDate.
			d1 = (Calendar) d1.clone();
			do {
				days += d1.getActualMaximum(Calendar.DAY_OF_YEAR);
				d1.add(Calendar.YEAR, 1);
			} while (d1.get(Calendar.YEAR) != y2);
		}
		return days;
	}

	/**
	 * Null content writes nothing and returns false; a second save on the same day overwrites that
	 * day's file.
	 */
	public static boolean saveCacheToFile(String prefix, String content) {
		boolean result = false;
		if (content != null) {
			StringBuffer sb = new StringBuffer();
			sb.append(FileUtils.getDirCache()).append(prefix)
					.append(getTodayDate());

			result = saveContextToFile(sb.toString(), content);
		}
		return result;
	}

	/**
	 * 查询判断是不是有缓存Json文件
	 * 
	 * @param prefix
	 * @return
	 */
	public static String isExistForJsonCacheFile(String prefix) {
		String result = null;

		File f = new File(FileUtils.getDirCache());

		if (f.exists()) {
			File[] files = f.listFiles();

			// The first file whose name starts with the prefix decides the result; the loop stops
			// there, fresh or not, and any other files with the same prefix are left unchecked.
			for (File file : files) {
				if (file != null && file.isFile()) {

					Log.d("TAG", file.getName());
					Log.d("TAG", file.getPath());
					String filenameString = file.getName();

					if (filenameString.startsWith(prefix)) {
						// judge the date dif between cur date
						filenameString = filenameString.substring(prefix
								.length());
						int n = 0;
						try {
							// If the remainder is not a yyyy-MM-dd date, n stays 0 and the file
							// counts as fresh.
							n = getDaysInterval(filenameString);
						} catch (ParseException e) {
						}
						Log.d("TAG", "-n->" + n);
						if (n < CACHEEXPIRED) {
							result = file.getPath();
						} else {
							Log.e("TAG", "delete the file");
							// Expired files are deleted and null is returned, so the caller must
							// fetch fresh data.
							file.delete();
						}
						break;
					}

				}
			}

		}
		return result;
	}

	/**
	 * Divides by 1024 per unit step. Examples: 500 gives "500.0B", 1536 gives "1.5K", 3145728
	 * gives "3.0M". Values past the G step stay in G.
	 */
	public static String changByteSizeToString(float size) {

		if (size < 1024) {
			return String.valueOf(myformat.format(size)) + B;
		} else {
			size = size / 1024;
		}
		if (size >= 1024) {

			size = size / 1024;

			if (size >= 1024) {

				size = size / 1024;

				return String.valueOf(myformat.format(size)) + G;
			} else {

				return String.valueOf(myformat.format(size)) + M;
			}
		} else {
			return String.valueOf(myformat.format(size)) + KB;
		}
	}

	/**
	 * convert byte to hex
	 * 
	 * @param buffer
	 * @param bt
	 */
	private static void appendHex(StringBuffer buffer, byte bt) {
		String HEX = "0123456789ABCDEF";
		// The mask after the shift drops the sign extension, so the byte -1 gives "FF" instead of
		// an out-of-range index.
		buffer.append(HEX.charAt((bt >> 4) & 0x0f)).append(
				HEX.charAt(bt & 0x0f));
	}

	/**
	 * hide keyboard of EditText
	 * 
	 * @param context
	 * @param edit
	 */
	public static void cancleKeyBoard(Context context, View edit) {
		// A null view is ignored; the view's window token tells the input manager which window to
		// hide the keyboard for.
		if (edit != null) {
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
		}

	}

	/**
	 * 把原网站头像地址中的{uid}替换为用户id
	 * 
	 * @param OriAvatar
	 *            原网站的头像标志
	 * @param uid
	 *            ,一般为uer的id
	 * @return
	 */

	public static String changeAvatar2Url(String OriAvatar, String uid) {
		String result = "";

		// Replaces every occurrence of "{uid}", not just the first.
		result = OriAvatar.replace("{uid}", uid);
		return result;
	}

	/**
	 * 把double的距离转化成以百米为单位的整数的字符串
	 * 
	 * @param distance
	 * @return
	 */
	public static String changeDistance2Rounding(double distance) {
		String result = "";
		// Rounds to the nearest hundred with halves going up: 1250 gives 12.5, rounded to 13,
		// giving "1300"; 1249 gives "1200".
		BigDecimal firstTemp = new BigDecimal(distance / 100);
		int secondTemp = firstTemp.setScale(0, BigDecimal.ROUND_HALF_UP)
				.intValue();

		result = String.valueOf(secondTemp * 100);
		return result;
	}

	/**
	 * 改变原始网站的Post地址
	 * 
	 * @param OriPost
	 *            原始的地址
	 * @param tid
	 * @return 替换{tid}后的地址
	 */
	public static String changePost2Url(String OriPost, String tid) {
		String result = "";

		// Replaces every occurrence of "{tid}".
		result = OriPost.replace("{tid}", tid);
		return result;
	}

	/**
	 * 改变string为int类型
	 * 
	 * @param OriInstance
	 * @return a integer ,or -100 if error
	 */
	public static int changeString2Int(String OriInstance) {
		// -100 is returned for any failure, null included, because every exception is caught.
		int result = -100;
		try {
			result = Integer.parseInt(OriInstance);
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * 获取现在时间
	 * 
	 * @return 返回当前时间的秒数
	 */
	public static long getSystemTime() {
		Date nowTime = new Date();
		// Milliseconds divided by 1000, truncated to whole seconds.
		return nowTime.getTime() / 1000;
	}

	/**
	 * 把输入的秒数转为 MM-dd HH:mm格式的日期
	 * 
	 * @param OriInstance
	 * @return <b>ex:11-29 21:23</b>
	 */
	@SuppressLint("SimpleDateFormat")
	public static String changeTime2Date(String OriInstance) {
		String result = "";
		// Empty or null input means now; non-numeric input throws NumberFormatException from
		// parseLong.
		if (TextUtils.isEmpty(OriInstance)) {
			OriInstance = String.valueOf(getSystemTime());
		}

		SimpleDateFormat outFormat = new SimpleDateFormat("MM-dd HH:mm");
		// Input is in seconds and is turned into milliseconds, then formatted in the device's
		// local time zone.
		Date date = new Date(Long.parseLong(OriInstance) * 1000);
		result = outFormat.format(date);
		return result;
	}

	@SuppressLint("SimpleDateFormat")
	public static String changeTime2Date(long OriInstance) {
		String result = "";

		SimpleDateFormat outFormat = new SimpleDateFormat("MM-dd HH:mm");
		Date date = new Date(OriInstance * 1000);
		result = outFormat.format(date);
		return result;
	}

	/**
	 * 用于直接改变string类型的url为名字
	 * 
	 * @param OriUrl
	 *            原网站用于传输的url
	 * @return url的最后10个字符
	 */
	public static String changeUrlToName(String OriUrl) {
		String result = "";
		int LengthTemp = OriUrl.length();

		// Needs at least 10 characters; a shorter string makes substring throw.
		result = OriUrl.substring(LengthTemp - 10, LengthTemp);

		return result;
	}

	/**
	 * AES解密
	 * 
	 * @param seed
	 * @param encrypted
	 * @return
	 */
	public static String decrypt(String seed, String encrypted) {
		try {
			// The hex input decodes to 16 bytes of salt, then the IV block, then the ciphertext,
			// as written by encrypt. Any failure, including a wrong seed or bad hex, returns null.
			byte[] data = toByte(encrypted);
			return new String(decrypt(getRawKey(seed.toCharArray(), Arrays.copyOf(data, 16)),
					Arrays.copyOfRange(data, 16, data.length)));
		} catch (Exception e) {
		}
		return null;
	}

	private static byte[] decrypt(byte[] rawKey, byte[] encrypted) throws Exception {
		SecretKeySpec keySpec = new SecretKeySpec(rawKey, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		int bs = cipher.getBlockSize();
		cipher.init(Cipher.DECRYPT_MODE, keySpec,
				new IvParameterSpec(encrypted, 0, bs));
		return cipher.doFinal(encrypted, bs, encrypted.length - bs);
	}

	/**
	 * AES加密
	 * 
	 * @param seed
	 * @param cleartext
	 * @return 随机盐(16字节)、随机IV与密文的十六进制
	 */
	public static String encrypt(String seed, String cleartext) {
		try {
			// A fresh random salt per call derives a different key each time, so the same text and
			// seed never give the same output.
			byte[] salt = new byte[16];
			new SecureRandom().nextBytes(salt);
			byte[] rawKey = getRawKey(seed.toCharArray(), salt);
			byte[] result = encrypt(rawKey, cleartext.getBytes());
			// Output is hex of salt followed by hex of IV plus ciphertext, the layout decrypt
			// splits apart.
			return toHex(salt) + toHex(result);
		} catch (Exception e1) {
		}
		return null;
	}

	private static byte[] encrypt(byte[] rawKey, byte[] clear) throws Exception {
		SecretKeySpec keySpec = new SecretKeySpec(rawKey, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		byte[] iv = new byte[cipher.getBlockSize()];
		new SecureRandom().nextBytes(iv);
		cipher.init(Cipher.ENCRYPT_MODE, keySpec,
				new IvParameterSpec(iv));
		byte[] cipherText = cipher.doFinal(clear);
		// The IV is put before the ciphertext so decrypt can read it back from the same array.
		byte[] result = Arrays.copyOf(iv, iv.length + cipherText.length);
		System.arraycopy(cipherText, 0, result, iv.length, cipherText.length);
		return result;
	}

	private static byte[] getRawKey(char[] seed, byte[] salt) throws Exception {
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		// PBKDF2 with HMAC-SHA1, 10000 iterations and a 128-bit length, giving a 16-byte AES key.
		SecretKey secretKey = keyFactory.generateSecret(new PBEKeySpec(seed, salt, 10000, 128));
		return secretKey.getEncoded();
	}

	/**
	 * show keyboard of EditText
	 * 
	 * @param edit
	 */
	public static void showKeyBoard(View edit) {
		if (edit != null) {
			InputMethodManager imm = (InputMethodManager) edit.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Toggles rather than shows, so a keyboard already shown will be hidden.
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public static byte[] toByte(String hexString) {
		// Two hex digits make one byte and a trailing odd character is ignored; "0AFF" gives 0x0A
		// and -1.
		int length = hexString.length() / 2;
		byte[] bytes = new byte[length];
		int j = 0;
		while (j < length) {
			bytes[j] = Integer.valueOf(hexString.substring(j * 2, j * 2 + 2), 16)
					.byteValue();
			++j;
		}
		return bytes;
	}

	/**
	 * convert byte[] to string
	 * 
	 * @param buf
	 * @return
	 */
	public static String toHex(byte[] buf) {
		// A null array gives an empty string rather than throwing.
		if (buf == null)
			return "";
		StringBuffer result = new StringBuffer(2 * buf.length);
		for (int i = 0; i < buf.length; i++) {

			appendHex(result, buf[i]);

		}
		return result.toString();
	}

	public static void hideImm(Context context, View edit) {
		// Both arguments must be non-null, or nothing happens.
		if (context != null && edit != null) {
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edit.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * view的重复旋转
	 * 
	 * @param rotator
	 */
	public static void startRepeatRotate(final ImageView rotator) {
		Animation operatingAnim;
		// Pivots on the view's center and turns 360 degrees per second at constant speed,
		// repeating until another animation replaces it.
		operatingAnim = new RotateAnimation(0f, 360f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		operatingAnim.setDuration(1 * 1000);
		operatingAnim.setRepeatCount(Animation.INFINITE);
		rotator.startAnimation(operatingAnim);

	}

	/**
	 * 获取当前屏幕尺寸
	 * 
	 * @param activity
	 * @return
	 */
	public static Point GetDefaultDisplay(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();

		// Values are in pixels for the default display.
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		Point wh_pix = new Point();
		wh_pix.x = dm.widthPixels;
		wh_pix.y = dm.heightPixels;
		return wh_pix;
	}

	/**
	 * reset rotateAnimation of view
	 * 
	 * @param rotator
	 */
	public static void stopAnimation(ImageView rotator) {
		Animation operatingAnim;
		// Starting this zero-angle, single-run animation replaces the repeating spin, leaving the
		// view at rest in its unrotated position.
		operatingAnim = new RotateAnimation(0f, 0f, Animation.RELATIVE_TO_SELF, 1f,
				Animation.RELATIVE_TO_SELF, 1f);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		operatingAnim.setDuration(1 * 1000);
		operatingAnim.setRepeatCount(0);
		rotator.startAnimation(operatingAnim);
	}

}
