/*
 * Fills a list of page images for MuPDFActivity: each row takes the "img" URL from its map, gets
 * the bitmap through getBitMap, shows it, and records it in mHashMap under the position string,
 * which is then handed to ExitApplication. getBitMap serves from BitmapCache by position and
 * otherwise downloads and caches the image, without saving a file. The bm field is written both by
 * getBitMap's cache lookup and by getView, so getBm returns whichever ran last.
 */
package com.artifex.mupdfdemo.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.artifex.chenhong.R;
import com.artifex.mupdfdemo.MuPDFActivity;
import com.artifex.mupdfdemo.task.BitmapCache;
import com.artifex.mupdfdemo.utils.ExitApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MuluAdapter extends BaseAdapter {
	private String fielurl = "/mnt/sdcard/pdf/";
	private mulu tag;
	private List<HashMap<String, String>> pagenmaeList;
	private MuPDFActivity mPlateActivity;
	private Bitmap bm = null;
	private String imgUrl;
	private String pid = null;
	private String cityname = null;
	private List<HashMap<String, Bitmap>> mList = new ArrayList<HashMap<String, Bitmap>>();
	private HashMap<String, Bitmap> mHashMap = new HashMap<String, Bitmap>();
	private String postions = null;

	public MuluAdapter(MuPDFActivity mPlateActivity,
			List<HashMap<String, String>> pagenmaeList,String pids,String citynames) {
		this.mPlateActivity = mPlateActivity;
		this.pagenmaeList = pagenmaeList;
		this.pid = pids;
		this.cityname = citynames;
	}

	public int getCount() {
		return pagenmaeList.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			View v = LayoutInflater.from(mPlateActivity).inflate(
					R.layout.mulutu_item, null);
			tag = new mulu();
			tag.imageView = (ImageView) v.findViewById(R.id.mulutu);
			v.setTag(tag);
			convertView = v;
		} else {
			tag = (mulu) convertView.getTag();
		}
		imgUrl = pagenmaeList.get(position).get("img");
		bm = getBitMap(mPlateActivity,imgUrl,position);
		postions = String.valueOf(position);
		mHashMap.put(postions, bm);
		ExitApplication.getInstance().setmHashMap(mHashMap);
		tag.imageView.setImageBitmap(bm);

		return convertView;
	}

	/**
	 * Looks up BitmapCache by position only and requests the URL only on a miss; an IOException is
	 * swallowed and the decoded bitmap or null is returned.
	 */
	public synchronized Bitmap getBitMap(Context c, String url,int postion) {// 下载url的图片
		URL myFileUrl = null;
		Bitmap bitmap = null;
		try {
			myFileUrl = new URL(url);
		} catch (MalformedURLException e) {
		}
		bm = BitmapCache.getInstance().getBitmap(postion, c);
		System.out.println("getBitMap1===================" + bm);
		if (bm != null) {
			bitmap = bm;
		} else {
			try {
				HttpURLConnection conn = (HttpURLConnection) myFileUrl
						.openConnection();
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				int length = conn.getContentLength();
				// Only a known content length is read: the body fills an array of that size in
				// 512-byte chunks and is decoded and cached; with -1 the method returns null and
				// caches nothing.
				if (length != -1) {
					byte[] imgData = new byte[length];
					byte[] temp = new byte[512];
					int readLen = 0;
					int destPos = 0;
					while ((readLen = is.read(temp)) > 0) {
						System.arraycopy(temp, 0, imgData, destPos, readLen);
						destPos += readLen;
					}
					bitmap = BitmapFactory.decodeByteArray(imgData, 0,
							imgData.length);
					// 添加图片到缓存
					BitmapCache.getInstance().addCacheBitmap(bitmap, postion);
				}
				is.close();
				conn.disconnect();

			} catch (IOException e) {
			}
		}

		return bitmap;
	}

	/**
	 * True when a file or directory exists at the given path.
	 */
	public boolean fileIsExists(String file) {
		File f = new File(file);
		if (!f.exists()) {
			return false;
		}
		return true;
	}

	/**
	 * Decodes a local file with no cache lookup; any exception or OutOfMemoryError yields null.
	 */
	private Bitmap loadByteByLocal(String name) {
		InputStream reader = null;
		Bitmap bitmap = null;
		try {
			File file = new File(name);
			reader = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(reader);
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {

		}
		return bitmap;
	}

	/**
	 * Returns the last value stored in bm, normally the bitmap of the row bound most recently.
	 */
	public Bitmap getBm() {
		return bm;
	}

	public void setBm(Bitmap bm) {
		this.bm = bm;
	}
	

}
