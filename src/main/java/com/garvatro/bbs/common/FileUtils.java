/*
 * Builds paths under a garvatro_bbs folder on external storage, creating each folder when it is
 * asked for, and names cached images after their URL.
 */
package com.garvatro.bbs.common;

import android.os.Environment;

import java.io.File;

public final class FileUtils {

	private static String makeDir(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return path;
	}

	public static String getDirStorage() {
		return makeDir(Environment.getExternalStorageDirectory().getAbsolutePath() + "/garvatro_bbs/");
	}

	public static String getDirCache() {
		return makeDir(getDirStorage() + "cache/");
	}

	public static String getDirTemporary() {
		return makeDir(getDirStorage() + "temp/");
	}

	/**
	 * 以地址的哈希值命名缓存文件
	 */
	public static String getImageCacheFilePath(String url) {
		// The name is the URL's hashCode in hex: a hash of 255 gives "ff.png", and a negative hash
		// gives eight hex digits.
		return getDirCache() + Integer.toHexString(url.hashCode()) + ".png";
	}
}
