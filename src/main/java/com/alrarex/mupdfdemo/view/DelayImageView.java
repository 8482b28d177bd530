package com.alrarex.mupdfdemo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.artifex.chenhong.BaseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A picture loaded off the UI thread, from a file under BaseActivity.DOWNLOAD_ROOT_CATALOG or from
 * a URL. The background shows until it arrives.
 */
public class DelayImageView extends ImageView {

	private int mWidth;
	private int mHeight;

	public DelayImageView(Context context) {
		super(context);
	}

	public DelayImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBgResource(int resid) {
		setBackgroundResource(resid);
	}

	/** The size the loaded picture is shown at; height 0 keeps its proportions at this width. */
	public void setWidth(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public void setBackgroundHotImage(Drawable drawable, int w, int h) {
		setBackgroundDrawable(drawable);
		setWidth(w, h);
	}

	/** Takes the picture away, leaving the background. */
	public void hintPicture() {
		setImageDrawable(null);
	}

	/**
	 * Loads DOWNLOAD_ROOT_CATALOG + folder + "/" + name when local, else the URL in name.
	 */
	public void loadImage(Context context, final String folder, final String name, final boolean local) {
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				if (local) {
					return BitmapFactory.decodeFile(BaseActivity.DOWNLOAD_ROOT_CATALOG + folder + "/" + name);
				}
				try {
					InputStream in = new URL(name).openStream();
					try {
						return BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null) {
					show(bitmap);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void show(Bitmap bitmap) {
		setImageBitmap(bitmap);
		if (mWidth > 0) {
			ViewGroup.LayoutParams params = getLayoutParams();
			params.width = mWidth;
			params.height = mHeight > 0 ? mHeight : mWidth * bitmap.getHeight() / bitmap.getWidth();
			setLayoutParams(params);
		}
	}
}
