package com.baidu.mobstat;

import android.content.Context;

/**
 * Stand-in for an analytics service's client, which is not rebuilt here: it records nothing.
 */
public class StatService {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
