package com.artifex.mupdfdemo.task;

import android.content.Context;
import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Downloaded pictures by list position, for one screen at a time. The home grid and the reader's
 * thumbnails use the same positions for other pictures, so asking on behalf of another screen
 * than the last one starts the cache afresh.
 */
public class BitmapCache {

	private static BitmapCache instance;
	private final HashMap<Integer, SoftReference<Bitmap>> bitmaps = new HashMap<Integer, SoftReference<Bitmap>>();
	private WeakReference<Context> owner = new WeakReference<Context>(null);

	public static synchronized BitmapCache getInstance() {
		if (instance == null) {
			instance = new BitmapCache();
		}
		return instance;
	}

	/** The picture cached at position for the screen c, or null. */
	public synchronized Bitmap getBitmap(int position, Context c) {
		if (owner.get() != c) {
			bitmaps.clear();
			owner = new WeakReference<Context>(c);
			return null;
		}
		SoftReference<Bitmap> ref = bitmaps.get(position);
		return ref == null ? null : ref.get();
	}

	/** Caches a picture for the screen that getBitmap was last asked for. */
	public synchronized void addCacheBitmap(Bitmap bitmap, int position) {
		if (bitmap != null) {
			bitmaps.put(position, new SoftReference<Bitmap>(bitmap));
		}
	}
}
