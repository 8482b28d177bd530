package com.artifex.mupdfdemo.utils;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Tracks the open activities so that exit() can finish them all, and holds the bitmaps that the
 * screens shown last registered.
 */
public class ExitApplication {

	private static ExitApplication instance;
	private final List<Activity> activities = new ArrayList<Activity>();
	private HashMap<String, Bitmap> mHashMap = new HashMap<String, Bitmap>();

	public static synchronized ExitApplication getInstance() {
		if (instance == null) {
			instance = new ExitApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void exit() {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
	}

	public HashMap<String, Bitmap> getmHashMap() {
		return mHashMap;
	}

	public void setmHashMap(HashMap<String, Bitmap> map) {
		mHashMap = map;
	}
}
