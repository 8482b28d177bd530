package com.artifex.mupdfdemo.utils;

import android.os.Environment;
import android.os.StatFs;

public class Utils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** True when the SD card is mounted and writable. */
	public static boolean checkSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Free bytes on the SD card. */
	public static long getAvailableStore() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}
}
