/*
 * Binds each map in homeList to a grid cell with a cover image, the city name, the title and a
 * button that queues the issue's zip for download. getView reuses a MyView holder, sets the button
 * from the database through syncDownBtn, and on click stores a DownTaskItem and hands it to the
 * DownloadView. Covers come from BitmapCache by list position, or are fetched by getBitMap and
 * saved under the cover folder. The fields tag and mDatabaseService are shared with syncDownBtn,
 * which works only after getView has set them for the current cell.
 */
package com.artifex.mupdfdemo.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrarex.mupdfdemo.view.DelayImageView;
import com.alrarex.mupdfdemo.view.DownloadView;
import com.artifex.chenhong.MainActivity;
import com.artifex.chenhong.R;
import com.artifex.mupdfdemo.data.DownTaskItem;
import com.artifex.mupdfdemo.db.DatabaseService;
import com.artifex.mupdfdemo.logic.NetConstants;
import com.artifex.mupdfdemo.task.BitmapCache;
import com.artifex.mupdfdemo.task.ImageManager;
import com.artifex.mupdfdemo.task.TaskUtils;
import com.artifex.mupdfdemo.utils.ExitApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class GridviewAdapter extends BaseAdapter {
	private boolean isDown = false;
	private boolean isData = false;
	private boolean isSize = false;

	private boolean isImgageShow = false;
	private String fielurl = "/mnt/sdcard/pdf/";
	private boolean istrue3G = true;
	private File imgFile;
	private String huancun = null;
	private String postions = null;
	public Bitmap bm;
	private List<HashMap<String, String>> homeList;
	private MainActivity mContext;
	private MyView tag;
	private DownloadView mdownloadView;
	private JSONArray mdata;
	private int size;
	private int count;

	private DatabaseService mDatabaseService;

	private TextView text;
	private TextView issue;
	private DelayImageView cover;
	private ImageManager mImageManager;
	private ImageView imageView;
	private HashMap<String, Bitmap> mHashMap = new HashMap<String, Bitmap>();
	private Bitmap mBitmap = null;
	private DownTaskItem task;

	public GridviewAdapter(MainActivity mContext,
			List<HashMap<String, String>> homeList, DownloadView view) {
		this.mContext = mContext;
		this.homeList = homeList;
		this.mdownloadView = view;


	}

	public int getCount() {
		return homeList.size();
	}

	public Object getItem(int position) {

		return homeList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final String imgUrl = homeList.get(position).get("itemImage");
		final String cityname = homeList.get(position).get("cityname");
		final String data = homeList.get(position).get("issue");
		final String pid = homeList.get(position).get("pid");
		final String cityid = homeList.get(position).get("cityid");
		final String title = homeList.get(position).get("title");
		// Issue archive address: cityid "12" and pid "345" give BASEURL + "12/345.zip"; the same
		// string is used as the task's name and URL.
		final String zipUrl = NetConstants.BASEURL + cityid + "/" + pid + ".zip";
		System.out.println("GridviewAdapter===========" + imgUrl);

		if (convertView == null) {
			View v = LayoutInflater.from(mContext).inflate(
					R.layout.gridviewitem, null);
			// Created only when a new cell is inflated; recycled cells keep using the last
			// instance, and syncDownBtn depends on it being set.
			mDatabaseService = new DatabaseService(mContext);
			tag = new MyView();
			tag.imageView = (ImageView) v.findViewById(R.id.homeitemimg);
			tag.textView = (TextView) v.findViewById(R.id.text);
			tag.datatext = (TextView) v.findViewById(R.id.home_item_issue);
			tag.xiazai = (ImageView) v.findViewById(R.id.xiazai);
			v.setTag(tag);
			convertView = v;
		} else {
			tag = (MyView) convertView.getTag();
		}

		// Runs on every bind so a recycled cell shows this item's button state rather than the
		// previous item's.
		syncDownBtn(pid, cityid);

		// Each bind replaces the listener, and the captured final values tie the click to this
		// position's item.
		tag.xiazai.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				task = new DownTaskItem();

				task.setId(pid);
				task.setCityid(cityid);
				task.setIssueDate(data);
				task.setCityname(cityname);
				task.setName(zipUrl);
				task.setTitle(title);
				task.setUrl(zipUrl);
				task.setCoverUrl(imgUrl);
				task.setState(DownTaskItem.PLAY);
				task.setCatalog(TaskUtils.getDownloadCatalog(task.getId(),
						task.getCityname()));
				task.setFileName(TaskUtils.getDownloadingFileName(task.getUrl()));

				Toast.makeText(
						mContext,
						cityname
								+ "  "
								+ title
								+ mContext.getString(R.string.add_download),
						Toast.LENGTH_SHORT).show();

				// The task is stored before the download view is told, so a later syncDownBtn for
				// this pid and cityid hides the button.
				mDatabaseService.addDownloadTask(task);

				mdownloadView.addDownView(task);

				// Hides the clicked button at once with GONE; a later rebind uses INVISIBLE
				// through syncDownBtn.
				v.setVisibility(View.GONE);
			}
		});

		postions = String.valueOf(position);

		// Local cover path: pid "345" and cityname "X" give "/mnt/sdcard/pdf/345X", and an imgUrl
		// ending in "/cover.jpg" gives filename "cover.jpg".
		String url = fielurl + pid + cityname;
		String filename = imgUrl.substring(imgUrl.lastIndexOf("/") + 1);

		// A saved cover is read only if its canonical path stays under the base folder and the
		// file exists.
		if (isInsideBase(new File(url + "/" + filename))
				&& fileIsExists(url + "/" + filename)) {
			System.out.println("下载了");
			bm = loadByteByLocal(url + "/" + filename,position, mContext);
		}
		// This result is what gets shown; after a local load it finds that bitmap in BitmapCache
		// for this position and skips the request.
		bm = getBitMap(mContext, imgUrl,pid,cityname,position);
		mHashMap.put(postions, bm);
		ExitApplication.getInstance().setmHashMap(mHashMap);
		tag.imageView.setImageBitmap(bm);

		tag.textView.setText(cityname);
		tag.datatext.setText(title);

		return convertView;
	}

	/**
	 * 下载按钮的显示与否
	 * 
	 * @param pid
	 * @param cityid
	 */
	public void syncDownBtn(String pid, String cityid) {

		// INVISIBLE keeps the button's space, so cells with and without a queued task keep the
		// same layout.
		if (mDatabaseService.isExitByID1(pid, cityid,
				"download_task")) {
			tag.xiazai.setVisibility(View.INVISIBLE);
		} else {
			tag.xiazai.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up BitmapCache by position only, not by URL, and downloads only on a miss. A decoded
	 * image is cached and its bytes saved once under /mnt/sdcard/pdf/<pid><cityname>/; an
	 * IOException is swallowed and whatever bitmap was decoded, possibly null, is returned.
	 */
	public synchronized Bitmap getBitMap(Context c, String url,String pid,String cityname,int postion) {// 下载url的图片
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

				String files = fielurl+pid+cityname;
				String filename = url.substring(url.lastIndexOf("/")+1);
				HttpURLConnection conn = (HttpURLConnection) myFileUrl
						.openConnection();
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				int length = conn.getContentLength();
				// With a known length the body is buffered into an array of exactly that size in
				// 512-byte reads; with -1 nothing is decoded or cached, and the file below is
				// written straight from the network stream.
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
					// The reply is used up, so the file below is written from the bytes read.
					is.close();
					is = new ByteArrayInputStream(imgData, 0, destPos);
				}
				
				File file = new File(files+"/"+filename);
				if (isInsideBase(file)) {
					// The base folder is created before the issue folder because mkdir makes only
					// a single level.
					File dir = new File(fielurl);
					if (!dir.exists()) {
						dir.mkdir();
					}
					
					File dir1 = new File(files);
					if (!dir1.exists()) {
						dir1.mkdir();
					}
					
					
					// An existing file is left untouched, so each cover is written once per folder
					// and file name.
					if (!file.exists()) {
						file.createNewFile();
						OutputStream output = new FileOutputStream(file);
						byte[] buffer = new byte[1024];
						int len = 0;
						while ((len = is.read(buffer)) != -1) {
							output.write(buffer, 0, len);
						}
						output.close();
					}
				}
				is.close();
				conn.disconnect();

			} catch (IOException e) {
			}
		}

		return bitmap;
	}

	/**
	 * Compares canonical paths against the base folder plus a separator, so "/mnt/sdcard/pdf/../x"
	 * and a sibling such as "/mnt/sdcard/pdfx" both return false, as does a failed
	 * canonicalisation.
	 */
	private boolean isInsideBase(File f) {
		try {
			String base = new File(fielurl).getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public boolean fileIsExists(String file) {
		File f = new File(file);
		if (!f.exists()) {
			return false;
		}
		return true;
	}

	/**
	 * Also checks BitmapCache by position first; a bitmap decoded from the file is cached under
	 * that position, while any exception or OutOfMemoryError returns null and caches nothing.
	 */
	private Bitmap loadByteByLocal(String name,int postion, Context c) {
		InputStream reader = null;
		Bitmap bitmap = null;
		bm = BitmapCache.getInstance().getBitmap(postion, c);
		if(bm != null){
			bitmap = bm;
		}else{
			try {
				File file = new File(name);
				reader = new FileInputStream(file);
				bitmap = BitmapFactory.decodeStream(reader);
				reader.close();
				
				BitmapCache.getInstance().addCacheBitmap(bitmap, postion);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} catch (OutOfMemoryError e) {
				return null;
			}
		}
		return bitmap;
	}

	/**
	 * True only when an active network exists and reports itself available; a missing
	 * ConnectivityManager or no active network gives false.
	 */
	public static boolean detect(Activity act) {// 检测网络是否可用

		boolean b = false;
		ConnectivityManager cm = (ConnectivityManager) act
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.isAvailable()) {
				b = true;
			}
		}
		return b;
	}

}
