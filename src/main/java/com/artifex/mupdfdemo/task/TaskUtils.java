package com.artifex.mupdfdemo.task;

import com.artifex.chenhong.BaseActivity;

public class TaskUtils {

	/** The folder an issue is downloaded and unpacked into. */
	public static String getDownloadCatalog(String id, String cityname) {
		return BaseActivity.DOWNLOAD_ROOT_CATALOG + cityname + "/" + id;
	}

	/** The name the archive has in its folder while and after it downloads: the url's last part. */
	public static String getDownloadingFileName(String url) {
		return url.substring(url.lastIndexOf('/') + 1);
	}
}
