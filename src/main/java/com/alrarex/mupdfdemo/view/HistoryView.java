/*
 * Shows one city's history news list, cached per city in shared preferences and checked against
 * the server in two steps. A run first fetches the city's update file. If its updateTime equals
 * the id saved with that city's cached list, the cache is shown; otherwise the full history file
 * is fetched, saved together with the new id, and shown. Only one GetHistoryJsonTask is live at a
 * time, and its reply is stored and read under the cityid field as it stands when the task
 * finishes. Tapping the title's city name opens a wheel popup, and its enter button switches
 * cityid and starts a new run.
 */
package com.alrarex.mupdfdemo.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.chenhong.MainActivity;
import com.artifex.chenhong.R;
import com.artifex.mupdfdemo.data.CityData;
import com.artifex.mupdfdemo.data.GlobalData;
import com.artifex.mupdfdemo.data.HistoryItem;
import com.artifex.mupdfdemo.db.DatabaseService;
import com.artifex.mupdfdemo.logic.NetConstants;
import com.artifex.mupdfdemo.logic.NetJson;
import com.artifex.mupdfdemo.model.HistoryListAdapter;
import com.artifex.mupdfdemo.utils.JSONHelper;
import com.artifex.mupdfdemo.utils.NetworkUtils;
import com.artifex.mupdfdemo.utils.Utils;
import com.artifex.mupdfdemo.wheelview.ArrayWheelAdapter;
import com.artifex.mupdfdemo.wheelview.OnWheelChangedListener;
import com.artifex.mupdfdemo.wheelview.WheelView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryView extends LinearLayout {
	private MainActivity mMainActivity;
	private DownloadView mDownLoadView;
	private SharedPreferences sharedPreferences;
	private DatabaseService mDatabaseService;

	/**
	 * updateTime from the last update reply; the history step saves it beside the payload, so that
	 * step relies on the update step having run just before it.
	 */
	private String historyUpdateId;
	private String latestHistoryUpdate;
	// 城市
	private String cityid = "1103";
	// 标题
	private ImageView TvHistory, refreshBtn, shezhi;
	private TextView cityname;
	private ArrayList<HistoryRowView> rowViews;

	private Drawable logoDrawable, refreshDrawable, tvDrawable;
	private ListView historyLv;

	private HistoryItem mHistoryItem;
	// 新历史
	private ArrayList<HistoryItem> historyList;
	// 历史解析类
	private GetHistoryJsonTask mGetHistoryJsonTask;
	// 线程返回标志1、历史更新返回2、历史返回
	private int HISTORYUPDATE = 1, HISTORY = 2;
	// 声明一个是否点击刷新的标志
	private boolean isRefresh = false;
	// 声明一个历史新闻界面是否已经显示的标记
	private boolean isShow = false;
	//弹出pop
	private PopupWindow window, popupWindow;
	/**
	 * True once the current task has delivered a result or been cancelled by getJson, which then
	 * lets getJson start a new task.
	 */
	private boolean isUnLock;
	//数据集合
	private List<CityData> mList;
	private CityData mcitydata;
	private String[] countries;
	private ListView citylist;
	private String name = null;
	// 转轮上选中的城市
	private String wheelName;
	private ImageView queding, quxiao;
	private ListView list;
	// 屏幕宽高
	private int width = 0, hight = 0;

	/**
	 * Screen size is read before any popup is built. The popup takes the full width and half the
	 * height less 20, so a 1080×1920 screen gives 1080×940. The first fetch uses the cityid chosen
	 * in initTitle.
	 */
	public HistoryView(MainActivity context, DownloadView downloadView) {
		super(context);
		mMainActivity = context;
		mDownLoadView = downloadView;
		View.inflate(context, R.layout.history, this);
		WindowManager wm = (WindowManager) this.mMainActivity
				.getWindowManager();
		Display display = wm.getDefaultDisplay();
		hight = display.getHeight();
		width = display.getWidth();
		sharedPreferences = mMainActivity.getSharedPreferences(
				mMainActivity.getString(R.string.db_name), Context.MODE_PRIVATE);
		mDatabaseService = new DatabaseService(mMainActivity);
		initTitle();
		initHistory();
		getHistoryUpdate(cityid);
	}
	// 初始化标题
	private void initTitle() {
		// Wheel labels follow the order in which the database returns the cities.
		mList = mDatabaseService.getcityname();
		countries = new String[mList.size()];
		for (int i = 0; i < mList.size(); i++) {
			mcitydata = mList.get(i);
			countries[i] = mcitydata.getCityname();
		}
		// 刷新历史新闻列表
		refreshBtn = (ImageView) findViewById(R.id.history_title_refresh);
		refreshBtn.setVisibility(View.VISIBLE);
		refreshBtn.setImageDrawable(refreshDrawable);
		refreshBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		// Index of the starting city in countries.
		int pp = 0;
		shezhi = (ImageView) findViewById(R.id.title_shezhi);
		shezhi.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mMainActivity.aboutDialog();
			}
		});
		cityname = (TextView) findViewById(R.id.title_text);

		
		
		// Starts on the first city of the table. Before the city list is stored (a first start
		// offline) the table is empty and the default city id stays.
		if (countries.length > 0) {
			name=countries[pp];
			cityname.setText(name);
			cityid=mDatabaseService.getcityID(name);
		}
		cityname.setOnClickListener(popClick);
	}
	
	private void initHistory() {
		historyLv = (ListView) findViewById(R.id.history_lv);
		
	}
	
	//-------------PopupWindow------------------------------------------------
	OnClickListener popClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			getPopupWindow();
			popupWindow.showAtLocation(v, Gravity.CENTER, width, hight/2);
		}
	};

	/**
	 * 创建PopupWindow
	 */
	protected void initPopuptWindow() {
		// 获取自定义布局文件citynamepop.xml的视图
		View popupWindow_view = mMainActivity.getLayoutInflater().inflate(
				R.layout.citynamepop, null, false);
		
		queding = (ImageView) popupWindow_view.findViewById(R.id.queding);
		quxiao = (ImageView) popupWindow_view.findViewById(R.id.quxiao);
		
		// The popup is focusable, so it takes key events while it is open.
		popupWindow = new PopupWindow(popupWindow_view, width, hight/2-20, true);
		popupWindow.setAnimationStyle(R.style.AnimationFade1);
		// The wheel choice starts as the current city, so pressing enter without scrolling keeps
		// the same city.
		wheelName = name;
		
		final WheelView country = (WheelView) popupWindow_view.findViewById(R.id.empty); 

        country.setAdapter(new ArrayWheelAdapter<String>(countries));

        country.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Scrolling the wheel only picks a city. Enter takes it; cancel leaves name and
				// cityid as they are.
				wheelName = countries[newValue];
			}
		});
		queding.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// cityid is set before getHistoryUpdate because both the URL and the preference
				// keys read it.
				name = wheelName;
				cityid=mDatabaseService.getcityID(name);
				getHistoryUpdate(cityid);
                cityname.setText(name);
				popupWindow.dismiss();
			}
		});
		quxiao.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

	}

	/**
	 * 获取PopupWindow实例
	 */
	private void getPopupWindow() {
		// Once built, the popup is reused: an open one is dismissed and popClick shows it again.
		// As a result, wheelName is not reset to name on later openings.
		if (null != popupWindow) {
			popupWindow.dismiss();
			return;
		} else {
			initPopuptWindow();
		}
	}

	
	// 获取json，判断历史数据ID，决定调用那种方式获取json
	private void getHistoryUpdate(String cityid) {
		isRefresh = false;
		// 判断网络是否能用
		if (NetworkUtils.isNetworkAvailable(mMainActivity)) {
			GlobalData.setNetState(true);
			// With cityid "1103" this requests BASEURL + "1103/history_update.json", tagged as
			// state 1 for onPostExecute.
			getJson(NetConstants.BASEURL + cityid + "/"+ "history_update.json", HISTORYUPDATE);
		} else {
			GlobalData.setNetState(false);
			showDatabase();
			Toast.makeText(mMainActivity, R.string.network_error,
					Toast.LENGTH_SHORT).show();
		}
	}

	// 重新刷新新闻列表
	public void refresh() {
		// With isRefresh set, an unchanged update id only shows a toast if a list is already on
		// screen, instead of reloading the cache.
		isRefresh = true;
		// Checks the network again: it may have come back since the last getHistoryUpdate.
		if (NetworkUtils.isNetworkAvailable(mMainActivity)) {
			getJson(NetConstants.BASEURL + cityid + "/"+ "history_update.json", HISTORYUPDATE);
		} else {
			Toast.makeText(mMainActivity, R.string.network_error,
					Toast.LENGTH_SHORT).show();
		}
	}

	// 从本地缓存读取数据，并呈现
	private void showDatabase() {
		// Each city has its own cached payload.
		String json = sharedPreferences.getString("history_json" + cityid, null);
		if (!Utils.isEmpty(json)) {
			JSONObject result = JSONHelper.stringToJson(json);
			showHistoryResult(result);
		} else {
			// Another city's list is not left under this city's name.
			historyLv.setAdapter(null);
			if (GlobalData.getNetState()) {
				// With no cache but a network, this asks for the update file at
				// NetConstants.HISTORYUPDATE. A reply whose id differs from the stored one then
				// leads on to the city's history.json.
				getJson(NetConstants.HISTORYUPDATE, HISTORYUPDATE);
			}
		}
	}

	// 显示请求的历史数据
	private void showHistoryResult(JSONObject result) {
		try {
			// The adapter receives the city id carried in the payload, not the cityid field.
			String historycityid = result.getString("cityid");
			System.out.println(cityname + cityid);
			JSONArray data = result.getJSONArray("historyData");
			// Set for any payload that parses, even one with an empty list.
			isShow = true;
			int historySize = data.length();
			System.out.println(historySize);
			if (historySize != 0) {
				historyList = new ArrayList<HistoryItem>();
				for (int i = 0; i < historySize; i++) {
					if (i < historySize) {
						mHistoryItem = new HistoryItem(data.getJSONObject(i));
						historyList.add(mHistoryItem);
					}
				}
				// 加载历史新闻的数据适配器，historyLv是listview，
				// HistoryListAdapter带有城市id和城市名的标记
				HistoryListAdapter mHistoryListAdapter = new HistoryListAdapter(
						mMainActivity, historyList, mDownLoadView,
						historycityid, name);
				historyLv.setAdapter(mHistoryListAdapter);
			} else {
				// On an empty list the previous adapter stays in place.
				Toast.makeText(mMainActivity, R.string.no_data,
						Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 根据网络返回的标志位初始化json解析的线程
	private void getJson(String url, int state) {
		// Only one task runs at a time. A call made while a task runs cancels that task, so the
		// reply shown is the one to the latest request, such as a newly chosen city's.
		if (mGetHistoryJsonTask != null && !isUnLock) {
			mGetHistoryJsonTask.cancel(true);
			isUnLock = true;
		}
		// A cancelled AsyncTask does not run onPostExecute, so isUnLock is set here by hand to let
		// the replacement task start.
		if ((mGetHistoryJsonTask == null ) || isUnLock) {
			isUnLock = false;
			mGetHistoryJsonTask = new GetHistoryJsonTask();
			mGetHistoryJsonTask.execute(url, String.valueOf(state));
		}
	}

	// 线程中不能处理UI，定义线程进行解析
	protected class GetHistoryJsonTask extends
			AsyncTask<String, String, JSONObject> {
		/**
		 * Stays 0 if the fetch throws before the state is parsed; in that case the result is null
		 * and only the failure toast shows.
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
			// Frees getJson to start the next task without cancelling this finished one.
			isUnLock = true;
			if (result != null) {
				try {
					// Both reply kinds carry their content under the "JSONObject" key.
					JSONObject root = result.getJSONObject("JSONObject");
					switch (jsonState) {
					case 1:
						historyUpdateId = root.getString("updateTime");
						// The update id saved with this city's cached payload.
						latestHistoryUpdate = sharedPreferences.getString("history_update_id" + cityid, null);
						// On a city's first fetch nothing is stored, so the ids differ and the
						// full history is requested.
						if (historyUpdateId.equals(latestHistoryUpdate)) {
							if (isRefresh) {
								if (isShow) {
									Toast.makeText(mMainActivity,R.string.newest_content,Toast.LENGTH_SHORT).show();
								} else {
									System.out.println("进入啦1");
									showDatabase();
								}
							} else {
								System.out.println("进入啦2");
								showDatabase();
							}
						} else {
							System.out.println("进入啦3");
							System.out.println("cityid======="+cityid);
							// isUnLock is already true here, so this chained request starts a new
							// task without cancelling.
							getJson(NetConstants.BASEURL+ cityid + "/"+ "history.json", HISTORY);
						}
						break;

					case 2: {
						System.out.println(root + "history_json");
						SharedPreferences.Editor editor = sharedPreferences.edit();
						// For city 1103 the keys are "history_update_id1103" and
						// "history_json1103", read back by showDatabase and the update check.
						editor.putString("history_update_id" + cityid, historyUpdateId);
						editor.putString("history_json" + cityid, String.valueOf(root));
						// commit writes synchronously, so the cache is in place before the list is
						// shown.
						editor.commit();
						showHistoryResult(root);
						break;
					}
					default:
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(mMainActivity, R.string.data_load_fail,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	// 当页面关闭时进行内存的释放
	protected void onDestroy() {
		// The drawables are set only where the title uses them, if at all.
		for (Drawable drawable : new Drawable[] {logoDrawable, refreshDrawable, tvDrawable}) {
			if (drawable != null) {
				// Detaching the callback stops each drawable from holding a reference back to this
				// view.
				drawable.setCallback(null);
			}
		}
		System.gc();
	}

	
}
