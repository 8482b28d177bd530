/*
 * Shows the home grid of issues and keeps the home list and city list in step with the server,
 * caching both as JSON in SharedPreferences. The constructor fetches a HOMEUPDATE stamp;
 * GetNewestJsonTask.onPostExecute compares each fetched stamp with the one saved earlier and
 * either shows the cached JSON (showDatabase, showDatabase1) or downloads the full data (HOME,
 * CITY), saves it and shows it, then chains on to the city check. getJson starts a new task only
 * after the previous one has reached onPostExecute, so the chain runs one request at a time.
 * Tapping a grid cell opens MuPDFActivity for that issue.
 */
package com.alrarex.mupdfdemo.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.artifex.chenhong.MainActivity;
import com.artifex.chenhong.R;
import com.artifex.mupdfdemo.MuPDFActivity;
import com.artifex.mupdfdemo.data.CityData;
import com.artifex.mupdfdemo.data.GlobalData;
import com.artifex.mupdfdemo.db.DatabaseService;
import com.artifex.mupdfdemo.logic.NetConstants;
import com.artifex.mupdfdemo.logic.NetJson;
import com.artifex.mupdfdemo.model.GridviewAdapter;
import com.artifex.mupdfdemo.utils.ExitApplication;
import com.artifex.mupdfdemo.utils.JSONHelper;
import com.artifex.mupdfdemo.utils.NetworkUtils;
import com.artifex.mupdfdemo.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsestView extends LinearLayout {
	private MainActivity mMainActivity;
	private GridView mgridview;
	private DownloadView mdownloadView;
	/**
	 * Rows shown in the grid, rebuilt by showHomeResult and handed to the adapter; the item click
	 * reads cityid, pid and cityname from the row at the clicked position.
	 */
	private List<HashMap<String, String>> list;
	private HashMap<String, String> map;
	private boolean isRefresh = false; // 确认是否更新
	private boolean isShow = false; // 确认是否显示于屏幕
	/**
	 * Set true at the start of each onPostExecute and false when getJson starts a task; getJson
	 * refuses to start while a task exists and this is false.
	 */
	private boolean isUnLock = false;
	private GetNewestJsonTask mGetNewestJsonTask;
	private DatabaseService mDatabaseService;
	private GridviewAdapter mgridviewadapter;
	private String homeUpdateId;
	private String cityupdateId;
	/**
	 * Request type codes passed to getJson as a string and parsed back in doInBackground; each
	 * must equal the matching case label (1 to 4) in onPostExecute.
	 */
	private int HOMEUPDATE = 1;
	private int HOME = 2;
	private int CITY = 4;
	private int CITYUPDATE = 3;
	private SharedPreferences sharedPreferences;
	/**
	 * Stamps read once in the constructor; later writes to the preferences in onPostExecute do not
	 * change them, so every check in this view's life compares against the stamp saved before it
	 * was created.
	 */
	private String latestHomeUpdate;
	private String latestCityUpdate;
	/**
	 * Overwritten for each city in showCityResult, ending with the last entry's values.
	 */
	private String cityid = null;
	private String cityname = null;
	private HashMap<String, Bitmap> mHashMa = null;
	private ImageView imagelogo;
	private ImageView imageshezhi;
	private Drawable Newsetviewlogo;
	private Drawable Newsetviewshezhi;

	public NewsestView(MainActivity context, DownloadView downloadView) {
		super(context);
		mMainActivity = context;
		mdownloadView = downloadView;
		mDatabaseService=new DatabaseService(mMainActivity);
		// Inflate before any findViewById below; the title images and the grid come from this
		// layout.
		View.inflate(context, R.layout.home_gridview, this);
		sharedPreferences = mMainActivity.getSharedPreferences(
				mMainActivity.getString(R.string.db_name),
				Context.MODE_PRIVATE);
		latestHomeUpdate = sharedPreferences.getString("home_update_id", null);
		System.out.println(latestHomeUpdate +"latestHomeUpdate");
		latestCityUpdate = sharedPreferences.getString("city_update_id", null);
		Newsetviewlogo = getResources().getDrawable(R.drawable.newest_title);
		Newsetviewshezhi = getResources().getDrawable(R.drawable.newest_shezhi);
		mgridview = (GridView) findViewById(R.id.home_gridview);
		imagelogo = (ImageView) findViewById(R.id.title_logo);
		imagelogo.setBackgroundDrawable(Newsetviewlogo);
		imageshezhi = (ImageView) findViewById(R.id.title_shezhi);
		imageshezhi.setBackgroundDrawable(Newsetviewshezhi);
		imageshezhi.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mMainActivity.aboutDialog();
			}
		});
		mgridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Before opening the reader, clears the bitmap map obtained from ExitApplication,
				// drops this view's reference to it and requests garbage collection.
				mHashMa=ExitApplication.getInstance().getmHashMap();
				System.out.println(mHashMa.size() + "=====mHashMa.size()");
				for (int i = 0; i < mHashMa.size(); i++) {
					if(mHashMa.get(i) != null){
						if(!mHashMa.get(i).isRecycled()){
							mHashMa.get(i).recycle();
						}
					}
					
				}
				mHashMa.clear();
				mHashMa = null;
				System.gc();
				// The reader opens at position "0" for the tapped issue; CLEAR_TOP finishes any
				// activities above an existing MuPDFActivity in the task.
				Intent intent = new Intent(mMainActivity, MuPDFActivity.class);
				intent.putExtra("postioin","0");
				intent.putExtra("cityid", list.get(position).get("cityid"));
				intent.putExtra("pid", list.get(position).get("pid"));
				intent.putExtra("cityname", list.get(position).get("cityname"));
				intent.setAction(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mMainActivity.startActivity(intent);
			}
		});
		// Starts the update chain as soon as the view is built.
		getHomeUpdate();
	}

	/**
	 * Clears the refresh flag, so a matching stamp in this check counts as a normal start-up and
	 * shows the cache. With no network the cache is shown at once and the global net state is set
	 * false, which stops showDatabase from falling back to a download.
	 */
	private void getHomeUpdate() {
		isRefresh = false;
		if (NetworkUtils.isNetworkAvailable(mMainActivity)) {
			GlobalData.setNetState(true);
			getJson(NetConstants.HOMEUPDATE, HOMEUPDATE);
		} else {
			GlobalData.setNetState(false);
			showDatabase();
			Toast.makeText(mMainActivity, R.string.network_error,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Starts no request. A later stamp check that matches the saved stamp then toasts "newest
	 * content" if the grid is already showing, instead of redrawing it.
	 */
	public void refresh() {
		isRefresh = true;
	}

	/**
	 * Shows the cached home JSON if there is any; otherwise, when the last check found a network,
	 * restarts the chain with a HOMEUPDATE request.
	 */
	private void showDatabase() { // 展现数据库
		String homeJson = sharedPreferences.getString("home_json", null);
		System.out.println(homeJson + "10");
		if (!Utils.isEmpty(homeJson)) {
			System.out.println("1");
			showHomeResult(JSONHelper.stringToJson(homeJson));
		} else {
			if (GlobalData.getNetState()) {
				System.out.println("2");
				getJson(NetConstants.HOMEUPDATE, HOMEUPDATE);
			}
		}
	}

	/**
	 * City counterpart of showDatabase: stores the cached city list through showCityResult, or
	 * requests the city stamp when nothing is cached and the network is up.
	 */
	private void showDatabase1() {
		String cityList = sharedPreferences.getString("cityList_json", null);
		if (!Utils.isEmpty(cityList)) {
			showCityResult(JSONHelper.stringToJson(cityList));
		} else {
			if (GlobalData.getNetState()) {
				getJson(NetConstants.CITYUPDATE, CITYUPDATE);
			}
		}
	}

	private void showHomeResult(JSONObject result) { // 展现网络结果
		list = new ArrayList<HashMap<String, String>>();
		try {
			JSONArray data = result.getJSONArray("homeData");
			// Marked shown once the array is read, even if it is empty; a later refresh with an
			// unchanged stamp then only toasts instead of reloading.
			isShow = true;
			int historySize = data.length();
			// Each item must carry cover, cityName, issue, cityid, pid and title; a missing key
			// throws, is caught below, and the grid keeps its previous adapter.
			if (historySize != 0) {
				for (int i = 0; i < historySize; i++) {
					map = new HashMap<String, String>();
					JSONObject jobj = data.getJSONObject(i);
					map.put("itemImage", jobj.getString("cover"));
					map.put("cityname", jobj.getString("cityName"));
					map.put("issue", jobj.getString("issue"));
					map.put("cityid", jobj.getString("cityid"));
					map.put("pid", jobj.getString("pid"));
					map.put("title", jobj.getString("title"));
					list.add(map);
				}
				mgridviewadapter=new GridviewAdapter(mMainActivity,
						list,mdownloadView);
				mgridview.setAdapter(mgridviewadapter);
			} else {
				// With an empty array the previous adapter, if any, stays on the grid.
				Toast.makeText(mMainActivity, R.string.no_data,
						Toast.LENGTH_SHORT).show();

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes every entry of cityData to the database through one CityData object whose id and name
	 * are overwritten before each addCitylist call. A JSONException stops the loop, keeping the
	 * cities already added.
	 */
	private void showCityResult(JSONObject json) {
		mDatabaseService = new DatabaseService(mMainActivity);
		CityData citydata = new CityData();
		try {
			JSONArray cityarray = json.getJSONArray("cityData");
			for (int i = 0; i < cityarray.length(); i++) {
				JSONObject object = cityarray.getJSONObject(i);
				cityid = object.getString("cityid");
				citydata.setCityid(cityid);
				cityname = object.getString("cityName");
				citydata.setCityname(cityname);
				mDatabaseService.addCitylist(citydata);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void getJson(String url, int type) {
		// only one request runs at a time; later calls are dropped until it finishes
		if (mGetNewestJsonTask != null && isUnLock == false) {

			System.out.println("3");
		} else {
			System.out.println("4");
			// Cleared before execute, so a second getJson in the same callback is dropped: in case
			// 1 the CITYUPDATE after HOME never starts, and the city check instead runs from case
			// 2 once HOME finishes.
			isUnLock = false;
			mGetNewestJsonTask = new GetNewestJsonTask();
			mGetNewestJsonTask.execute(url, String.valueOf(type));
		}
	}

	public boolean fileIsExists(String strFile) {
		File f = new File(strFile);
		return f.exists();
	}

	/**
	 * Fetches one URL in the background, then on the UI thread acts on the response according to
	 * the type code passed as the second parameter.
	 */
	protected class GetNewestJsonTask extends
			AsyncTask<String, String, JSONObject> {
		/**
		 * Stays 0 when the fetch throws, but the result is then null and onPostExecute only toasts
		 * a network error.
		 */
		int jsonState = 0;

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject json = null;
			try {
				json = NetJson.getJson(params[0]);
				jsonState = Integer.parseInt(params[1]);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Unlocking first lets the getJson calls made below start a new task.
			isUnLock = true;
			if (result != null) {
				try {
					// Every response is wrapped under a "JSONObject" key; a missing key throws and
					// is caught below, ending the chain without a toast.
					JSONObject root = result.getJSONObject("JSONObject");
					System.out.println(root + "root");
					switch (jsonState) {
					case 1: // 头部更新时间标识
						// Example: saved stamp "A" and server stamp "A" on start-up shows
						// home_json and moves on to the city check; server stamp "B" downloads
						// HOME instead.
						homeUpdateId = root.getString("updateTime");
						if (homeUpdateId.equals(latestHomeUpdate)) { // 判断最新和本地已有是否相同
							if (isRefresh) {
								if (isShow) {
									Toast.makeText(
											mMainActivity,
											R.string.newest_content,
											Toast.LENGTH_SHORT).show();
								} else {
									System.out.println("6");
									// If showDatabase itself starts a HOMEUPDATE request, the
									// CITYUPDATE call below is dropped by getJson.
									showDatabase();
									getJson(NetConstants.CITYUPDATE,
											CITYUPDATE);

								}

							} else {
								System.out.println("7");
								showDatabase(); 
								getJson(NetConstants.CITYUPDATE, CITYUPDATE);
							}
						} else {
							System.out.println("8");
							getJson(NetConstants.HOME, HOME);
							getJson(NetConstants.CITYUPDATE, CITYUPDATE);
						}
						break;
					// homeUpdateId still holds the stamp from the case 1 response, so HOME must
					// follow a HOMEUPDATE in the same view; stamp and JSON are committed together
					// before the grid is redrawn.
					case 2:
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString("home_update_id", homeUpdateId);
						editor.putString("home_json", String.valueOf(root));
						editor.commit();
						showHomeResult(root);
						getJson(NetConstants.CITYUPDATE,
								CITYUPDATE);
						break;
					// Same decision as case 1 for the city list, without a follow-up request.
					case 3:
						cityupdateId = root.getString("updateTime");
						if (cityupdateId.equals(latestCityUpdate)) {
							if (isRefresh) {
								if (isShow) {
									Toast.makeText(
											mMainActivity,
											R.string.newest_content,
											Toast.LENGTH_SHORT).show();
								} else {
									showDatabase1();
								}
							} else {
								showDatabase1();
							}
						} else {
							getJson(NetConstants.CITY, CITY);
						}
						break;
					// Saves the city stamp and list, then writes the cities to the database.
					case 4:
						SharedPreferences.Editor editor1 = sharedPreferences.edit();
						editor1.putString("city_update_id", cityupdateId);
						editor1.putString("cityList_json", String.valueOf(root));
						editor1.commit();
						showCityResult(root);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// A null result means the fetch failed or returned nothing; the chain stops here.
				Toast.makeText(mMainActivity,
						R.string.global_network_error_title, Toast.LENGTH_SHORT)
						.show();
			}
		}

	}
}
