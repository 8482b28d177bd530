/*
 * Shows one issue as a series of single-page PDF files, one page at a time, inside a ViewFlipper.
 * onCreate reads the city and issue ids from the launching Intent and loads the issue's JSON page
 * list from a local data.json, from the copy saved in preferences, or from the network. Over the
 * network, GetDataJsonTask first fetches data_update.json and fetches data.json only when its
 * updateTime differs from the saved one. showdataResult turns that JSON into one map per page,
 * xiazai finds or downloads the PDF for page count, and fanye/createUI open it as core inside a
 * MuPDFReaderView. Flings, the back and next buttons and the slider all go through moveright and
 * moveleft, which keep count, the slider and the button states in step.
 */
package com.artifex.mupdfdemo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import com.alrarex.mupdfdemo.view.MyViewPager;
import com.alrarex.mupdfdemo.view.ReadMu;
import com.alrarex.mupdfdemo.view.ReadMutu;
import com.artifex.chenhong.MainActivity;
import com.artifex.chenhong.R;
import com.artifex.mupdfdemo.MuPDFAlert.ButtonPressed;
import com.artifex.mupdfdemo.data.GlobalData;
import com.artifex.mupdfdemo.db.DatabaseService;
import com.artifex.mupdfdemo.logic.NetConstants;
import com.artifex.mupdfdemo.logic.NetJson;
import com.artifex.mupdfdemo.utils.ExitApplication;
import com.artifex.mupdfdemo.utils.JSONHelper;
import com.artifex.mupdfdemo.utils.NetworkUtils;
import com.artifex.mupdfdemo.utils.RestClient;
import com.artifex.mupdfdemo.utils.Utils;
import com.baidu.mobstat.StatService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnGestureListener itself, so the GestureDetector built in onCreate reports flings
 * here, and those flings turn pages.
 */
public class MuPDFActivity extends Activity implements 

OnGestureListener {
	MyViewPager viewpage;
	/**
	 * Total page count, parsed from the JSON's pageNumber in xiazai; it is 0 until the first page
	 * loads, so moveright and the next button treat the issue as having no further pages until
	 * then.
	 */
	int pagenumber = 0;
	private SharedPreferences sharedPreferences;
	
	private EditText mPasswordView;
	private TextView mFilenameView;
	private SeekBar mPageSlider;
	private int mPageSliderRes;
	private TextView mPageNumberView;
	private TextView mInfoView;
	private ViewAnimator mTopBarSwitcher;
	private ImageButton mLinkButton;
	private boolean mTopBarIsSearch;
	private ImageButton mSearchBack;
	private ImageButton mSearchFwd;
	private EditText mSearchText;
	private SearchTask mSearchTask;
	private AlertDialog.Builder mAlertBuilder;
	private boolean mLinkHighlight = false;
	private final Handler mHandler = new Handler();
	/**
	 * Cleared by destroyAlertWaiter; the alert task and dialog callbacks check it, so a reply goes
	 * to core, and a new waiter starts, only while it is true.
	 */
	private boolean mAlertsActive = false;
	private boolean mReflow = false;
	private AsyncTask<Void, Void, MuPDFAlert> mAlertTask;
	private AlertDialog mAlertDialog;
	/**
	 * Document of the page now shown; createUI closes the previous one before opening the next,
	 * and onDestroy closes the last.
	 */
	private MuPDFCore core;
	private String mFileName;
	private MuPDFReaderView mDocView;
	private View mButtonsView;
	private boolean mButtonsVisible;
	
	private Button backBtn, nextBtn;
	private Drawable backFocus, nextFocus;
	private Drawable back, next;

    /**
     * Set by refresh() and reset by showviewUpdate; together with isShow it decides whether an
     * unchanged updateTime shows a toast or reloads the saved JSON.
     */
    private boolean isRefresh = false;
    private boolean isShow = false;
    /**
     * Set when a fetch finishes, so that getJson may start another; until then a second getJson
     * call is ignored while the first task object exists.
     */
    private boolean isUnLock = false;

	private DatabaseService mDatabaseService;
	private GetDataJsonTask mGetDataJsonTask;
	/**
	 * State codes passed to GetDataJsonTask as text; 1 and 2 match its switch cases for
	 * data_update.json and data.json.
	 */
	private int DATAUPDATA = 1;
	private int DATA = 2;

	private ReadMu mReadMu;
    private ReadMutu mReadMutu;

	/**
	 * updateTime from the last data_update.json fetch; it is saved together with the page JSON
	 * once data.json arrives.
	 */
	private String dataUpdateId;
	private String latesDataUpdate;
	private String cityid = null;
	private String pid = null;
	private int index = 0;
	private String cityname = null;
	private String postion = null;
	private String biaoshi = null;
	/**
	 * Zero-based page to open first, parsed in onCreate from the "postioin" extra; a missing or
	 * non-numeric extra makes Integer.parseInt throw there.
	 */
	private int postion1 = 0;
	private List<View> list_view = new ArrayList<View>();
	

	private ImageView fanhui;
	private ImageView mulu;
	private ImageView mulufanhui;

	private String urlString = null;
	private String files = null;
	/**
	 * Pages recorded in download_task are read from pdfurl/cityname/pid/, as is data.json; any
	 * other page is downloaded into fielurl + pid + cityname, with no separator, so pid "12" and
	 * cityname "bj" give /mnt/sdcard/pdf/12bj.
	 */
	private String fielurl = "/mnt/sdcard/pdf/";
	private String pdfurl = "/mnt/sdcard/CHXX/download/";

	/**
	 * Zero-based index of the page shown, and the index into list that xiazai loads.
	 */
	int count = 0;//计数器

	/**
	 * Only strs[0] is ever written, holding the path xiazai just resolved; fanye(0) reads it.
	 */
	String[] strs = new String[100];
	Intent intent1;

	/**
	 * One map per page, in pageData order, with keys pagename, img, pdfname (full URL) and name
	 * (bare file name); the position in the list equals count.
	 */
	private List<HashMap<String, String>> list;
	String pageNumber = null;
	private TextView mcityname;
	private ViewFlipper readFlipper;
	RelativeLayout layout;
	private GestureDetector detector;
	private int toast = 1;
	private String indexs = null;
	
	/**
	 * Shared map from ExitApplication; each navigation recycles the Bitmap under key "bm" if it is
	 * still live, and then empties the map.
	 */
	private HashMap<String, Bitmap> mHashMa = null;
	/**
	 * Starts one background wait for the next alert from core, first cancelling any earlier task
	 * and dialog so that at most one is pending. An arriving alert is shown as a dialog, the
	 * user's answer goes back through replyToAlert, and a new waiter starts, looping until
	 * destroyAlertWaiter clears mAlertsActive.
	 */
	public void createAlertWaiter() {
		mAlertsActive = true;
		if (mAlertTask != null) {
			mAlertTask.cancel(true);
			mAlertTask = null;
		}
		if (mAlertDialog != null) {
			mAlertDialog.cancel();
			mAlertDialog = null;
		}
		mAlertTask = new AsyncTask<Void, Void, MuPDFAlert>() {

			@Override
			protected MuPDFAlert doInBackground(Void... arg0) {
				// Checked again on the worker thread, in case destroyAlertWaiter ran before the
				// task started.
				if (!mAlertsActive)
					return null;

				return core.waitForAlert();
			}

			@Override
			protected void onPostExecute(final MuPDFAlert result) {
				// Ignore any result after the task is cancelled
				if (result == null)
					return;
				// Maps each dialog slot (positive, negative, neutral) to the answer core expects;
				// slots not set up below stay None.
				final ButtonPressed pressed[] = new ButtonPressed[3];
				for (int i = 0; i < 3; i++)
					pressed[i] = ButtonPressed.None;
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mAlertDialog = null;
						if (mAlertsActive) {
							// which is one of the three button constants; any other value leaves
							// index 0, the positive slot.
							int index = 0;
							switch (which) {
							case AlertDialog.BUTTON1:
								index = 0;
								break;
							case AlertDialog.BUTTON2:
								index = 1;
								break;
							case AlertDialog.BUTTON3:
								index = 2;
								break;
							}
							result.buttonPressed = pressed[index];
							// Send the user's response to the core library
							core.replyToAlert(result);
							// Re-arms the wait so that the next alert from core is shown too.
							createAlertWaiter();
						}
					}
				};
				mAlertDialog = mAlertBuilder.create();
				mAlertDialog.setTitle(result.title);
				mAlertDialog.setMessage(result.message);
				switch (result.iconType) {
				case Error:
					break;
				case Warning:
					break;
				case Question:
					break;
				case Status:
				default:
					break;
				}
				// OkCancel and YesNoCancel fall through into Ok and YesNo, so OkCancel gets Cancel
				// plus Ok, and YesNoCancel gets a neutral Cancel plus Yes and No.
				switch (result.buttonGroupType) {
				case OkCancel:
					mAlertDialog.setButton(AlertDialog.BUTTON2, "Cancel",
							listener);
					pressed[1] = ButtonPressed.Cancel;
				case Ok:
					mAlertDialog.setButton(AlertDialog.BUTTON1, "Ok", listener);
					pressed[0] = ButtonPressed.Ok;
					break;
				case YesNoCancel:
					mAlertDialog.setButton(AlertDialog.BUTTON3, "Cancel",
							listener);
					pressed[2] = ButtonPressed.Cancel;
				case YesNo:
					mAlertDialog.setButton(AlertDialog.BUTTON1, "Yes", listener);
					pressed[0] = ButtonPressed.Yes;
					mAlertDialog.setButton(AlertDialog.BUTTON2, "No", listener);
					pressed[1] = ButtonPressed.No;
					break;
				}
				// Back or an outside tap cancels the dialog; core still gets a reply, with None,
				// and a new waiter starts.
				mAlertDialog.setOnCancelListener(new OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						mAlertDialog = null;
						if (mAlertsActive) {
							result.buttonPressed = ButtonPressed.None;
							core.replyToAlert(result);
							createAlertWaiter();
						}
					}
				});

				mAlertDialog.show();
			}
		};

		mAlertTask.executeOnExecutor(new ThreadPerTaskExecutor());
	}

	/**
	 * The flag is cleared first so that the onCancel callback fired by cancelling the dialog below
	 * neither replies nor restarts the waiter.
	 */
	public void destroyAlertWaiter() {
		mAlertsActive = false;
		if (mAlertDialog != null) {
			mAlertDialog.cancel();
			mAlertDialog = null;
		}
		if (mAlertTask != null) {
			mAlertTask.cancel(true);
			mAlertTask = null;
		}
	}

	/**
	 * Records the part of path after the last '/' as mFileName (the whole path when there is no
	 * '/'; "/a/b/p1.pdf" gives "p1.pdf") and opens the file. Any exception is printed and returns
	 * null, which createUI reports as an open failure.
	 */
	private MuPDFCore openFile(String path) {
		int lastSlashPos = path.lastIndexOf('/');
		mFileName = new String(lastSlashPos == -1 ? path
				: path.substring(lastSlashPos + 1));
		System.out.println("Trying to open " + path);
		try {
			core = new MuPDFCore(path);
		} catch (Exception e) {
			System.out.println(e);
			return null;
		}
		return core;
	}

	/**
	 * Same as openFile but for an in-memory document; mFileName is left unchanged.
	 */
	private MuPDFCore openBuffer(byte buffer[]) {
		System.out.println("Trying to open byte buffer");
		try {
			core = new MuPDFCore(buffer);
		} catch (Exception e) {
			System.out.println(e);
			return null;
		}
		return core;
	}

	private Uri uri;
	File sdcardPath;

	/**
	 * Builds the root layout, reads which issue to show and loads its page list; the online and
	 * offline branches below do the same work, except that the offline one shows a toast after
	 * reading the local file.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ExitApplication.getInstance().addActivity(this);
		sharedPreferences = getSharedPreferences(getString(R.string.db_name),
				Context.MODE_PRIVATE);

		// The flipper normally holds one page view; moveright and moveleft remove it before xiazai
		// adds the next one.
		readFlipper = new ViewFlipper(this);
		
		readFlipper.setFlipInterval(1000);
		// Sends gestures to this activity's OnGestureListener methods.
		detector = new GestureDetector(this);
		layout1 = new RelativeLayout(this);
		layout1.setBackgroundResource(R.drawable.bg);
 		setContentView(layout1);
 		
		intent1 = getIntent();
		cityid = intent1.getStringExtra("cityid");
		pid = intent1.getStringExtra("pid");
		cityname = intent1.getStringExtra("cityname");
		postion = intent1.getStringExtra("postioin");
		// Each issue has its own cached page list and update id.
		latesDataUpdate = sharedPreferences.getString("data_update_id" + cityid + pid, null);
		// Built before the data loads, because showdataResult and back() use the slider and
		// buttons, and after cityname is read, because the title shows it.
		makeButtonsView();
		postion1 = Integer.parseInt(postion);

		mDatabaseService = new DatabaseService(this);
		if (detect(this)) {
			// 判断本地是否有相应期刊阅读文件
			String fileName =pdfurl+cityname+"/"+pid+"/"+"data.json";
            // For cityname "bj" and pid "12" this is /mnt/sdcard/CHXX/download/bj/12/data.json.
            File file=new File(fileName);
			// 判断本地Json是否存在
			if (file.exists()) {
				// 如果存在从本地获得内容并显示
				GlobalData.setReadState(true);
				getLocalData(file);
			} else {// 如果不存在
				// 从网络获取
				GlobalData.setReadState(false);
				showviewUpdate();
			}

		} else {
            // 判断本地是否有相应期刊阅读文件
			String fileName =pdfurl+cityname+"/"+pid+"/"+"data.json";
			File file=new File(fileName);

			// 判断本地Json是否存在
			if (file.exists()) {
				// 如果存在从本地获得内容并显示
				GlobalData.setReadState(true);
				getLocalData(file);
				Toast.makeText(this, "从网络获取数据失败", Toast.LENGTH_SHORT).show();
			} else {
				// 如果不存在
				GlobalData.setReadState(false);
				showviewUpdate();
			}
		}


 		// Added after the flipper, so the button bar draws on top of the page; it starts hidden
 		// and onShowPress toggles it.
 		layout1.addView(readFlipper);
		layout1.addView(mButtonsView);
        mButtonsView.setVisibility(View.INVISIBLE);

		
		
	}

	//绘染图片
	public void fanye(int i) {
		// Builds the page view for the path at strs[i] and appends it to the flipper.
		View view = createUI(strs[i]);
		readFlipper.addView(view);
	}

	/**
	 * Wires the bar's controls; makeButtonsView calls it once the views have been found.
	 */
	private void init() {
		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Guards the first page; at count 0 a tap does nothing.
				if (count > 0) {
					moveleft();
				}
			}
		});
		nextBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (count <pagenumber-1) {
					moveright();
				}
			}
		});

		fanhui.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {

				// Recycles the shared Bitmap under "bm" if it is still live and empties the map,
				// then asks for a collection before returning to MainActivity.
				mHashMa = ExitApplication.getInstance().getmHashMap();
				System.out.println(mHashMa.size() + "=====mHashMa.size()");
				for (int j = 0; j <mHashMa.size(); j++) {
				if (mHashMa.get("bm") != null) {
					if (!mHashMa.get("bm").isRecycled()) {
						mHashMa.get("bm").recycle();
						mHashMa.clear();
					}
				}
				}
				System.gc();
				
				
				Intent intent = new Intent();
				intent.setClass(MuPDFActivity.this, MainActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.push_right_out,
						R.anim.push_left_in);
				// Finishing runs onDestroy, which closes core.
				MuPDFActivity.this.finish();
			}

		});

		mulu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
                // Same Bitmap release as the back icon.
                mHashMa = ExitApplication.getInstance().getmHashMap();
                System.out.println(mHashMa.size() + "=====mHashMa.size()");
                for (int j = 0; j <mHashMa.size(); j++) {
				if (mHashMa.get("bm") != null) {
					if (!mHashMa.get("bm").isRecycled()) {
						mHashMa.get("bm").recycle();
						mHashMa.clear();
					}
				}
                }
				System.gc();
 				// Replaces the whole screen, flipper and bar included, with the contents view.
 				layout1.removeAllViews();
				// Built once, with the page index taken at the first open; later opens reuse it,
				// so its index stays the one from that first time.
				if (mReadMu == null) {
					System.out.println(list + "list");
					
					indexs = String.valueOf(count);

					mReadMu = new ReadMu(MuPDFActivity.this, list,cityid,pid,cityname,indexs);
				}
				layout1.addView(mReadMu);
			}

		});

		mulufanhui.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				mHashMa = ExitApplication.getInstance().getmHashMap();
                System.out.println(mHashMa.size() + "=====mHashMa.size()");
                for (int j = 0; j <mHashMa.size(); j++) {
				if (mHashMa.get("bm") != null) {
					if (!mHashMa.get("bm").isRecycled()) {
						mHashMa.get("bm").recycle();
						mHashMa.clear();
					}
				}
                }
				System.gc();
				layout1.removeAllViews();
				// Built once with the index from its first open, like mReadMu.
				if (mReadMutu == null) {
					indexs = String.valueOf(count);
 
					mReadMutu = new ReadMutu(MuPDFActivity.this, list,cityid,pid,cityname,indexs);

				}
				layout1.addView(mReadMutu);

			}

		});
	}

	// 绘染
	public View createUI(String files) {

		// createUI opens the PDF at files as core and wraps a new MuPDFReaderView for it in a
		// fresh RelativeLayout. If the open fails, it shows a dialog whose button finishes the
		// activity, and it returns null.
		File file = new File(files);
		System.out.println("file========" + file);
		uri = Uri.fromFile(file);
 		
		mAlertBuilder = new AlertDialog.Builder(this);
		// The previous page's view is gone from the flipper, so its document is closed.
		if (core != null)
			core.onDestroy();
		core = null;
		if (core == null) {
			// Reuses an object retained across a configuration change, when there is one.
			core = (MuPDFCore) getLastNonConfigurationInstance();  
		}
		if (core == null) {
			Intent intent;   
			intent = getIntent();
			byte buffer[] = null;
			// The file is opened only when the launching intent has action VIEW; for any other
			// action core stays null and the open-failed dialog below is shown.
			if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				System.out.println("intent.getAction()=========" + intent.getAction());
				uri.toString().startsWith("content://");
				if (buffer != null) {
					core = openBuffer(buffer);
				} else {
					// uri came from Uri.fromFile, so decoding its encoded path gives back the file
					// path.
					core = openFile(Uri.decode(uri.getEncodedPath()));
					System.out.println(core+"core");
				}
				SearchTaskResult.set(null);
			}}

		if (core == null) {
			AlertDialog alert = mAlertBuilder.create();
			alert.setTitle(R.string.open_failed);
			alert.setButton(AlertDialog.BUTTON_POSITIVE, "Dismiss",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							finish();
						}
					});
			alert.show();
			return null;
		}
			// Skips the base handling once core is null, as it is after onDestroy.
			mDocView = new MuPDFReaderView(this) {
				@Override
				public void onMoveToChild(int i) {
					if (core == null)
						return;
					super.onMoveToChild(i);
				}

			};
		
			System.out.println(mDocView + "mDocView");
            mDocView.setAdapter(new MuPDFPageAdapter(this, core));

		 
			// Range is 0 to pagenumber-1, one step per page; pagenumber is already set because
			// xiazai parses it before calling fanye.
			mPageSlider.setProgress(0);
			mPageSlider.setMax((pagenumber- 1));
			mPageSlider.setOnSeekBarChangeListener( new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
						// Example: from count 2, a drop at 5 sets count to 4 and moveright loads
						// entry 5; a drop at 0 sets count to 1 and moveleft loads entry 0.
						int i = seekBar.getProgress();
						// moveright()/moveleft() step one page from count, so
						// count starts next to the dropped page.
						if (count < i) {
							count = i - 1;
							moveright();
						} else if (count > i) {
							count = i + 1;
							moveleft();
						}

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
					}
				});
			
			// A new container for each page; the next move removes it from the flipper.
			layout = new RelativeLayout(this);
			layout.addView(mDocView);

		return layout;
	}

	void makeButtonsView() {
		// backFocus and nextFocus hold the unfocus images and mark a disabled button; back and
		// next mark an enabled one; back() swaps between them.
		backFocus = getResources().getDrawable(R.drawable.read_back_unfocus);
		nextFocus = getResources().getDrawable(R.drawable.read_next_unfocus);
		back = getResources().getDrawable(R.drawable.read_back);
		next = getResources().getDrawable(R.drawable.read_next);

		mButtonsView = getLayoutInflater().inflate(R.layout.read_title, null);
		fanhui = (ImageView) mButtonsView.findViewById(R.id.fanhui);
		mulu = (ImageView) mButtonsView.findViewById(R.id.mulu);
		mulufanhui = (ImageView) mButtonsView.findViewById(R.id.mulubiao);
		mPageSlider = (SeekBar) mButtonsView.findViewById(R.id.pageSlider);
		backBtn = (Button) mButtonsView.findViewById(R.id.plate_back_btn);
		nextBtn = (Button) mButtonsView.findViewById(R.id.plate_next_btn);
		// The bar starts as for page 0, with back disabled and next enabled, until back()
		// recomputes from count.
		backBtn.setClickable(false);
		backBtn.setBackgroundDrawable(backFocus);
		nextBtn.setBackgroundDrawable(next);

		mcityname = (TextView) mButtonsView.findViewById(R.id.cityname);
		mcityname.setText(cityname);
		init();
	}
	
	/**
	 * When online, fetches the small update file first; when offline, falls back to the JSON saved
	 * in preferences and shows a network error toast.
	 */
	public void showviewUpdate() {
		// A normal load, not a refresh, so an unchanged updateTime goes straight to the saved
		// JSON.
		isRefresh = false;
		if (NetworkUtils.isNetworkAvailable(this)) {
			GlobalData.setNetState(true);
			getJson(NetConstants.BASEURL + cityid + "/" + pid + "/"+ "data_update.json", DATAUPDATA);
		} else {
			GlobalData.setNetState(false);
			showDatabase();
			Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Rebuilds list from pageData: coverDir "c/" and img "1.jpg" give img "c/1.jpg"; pageDir "d/"
	 * and pdf "3.pdf" give pdfname "d/3.pdf" and name "3.pdf". It then opens page postion1, moves
	 * the slider and updates the buttons. A missing key throws JSONException, which is printed,
	 * and list stops at the failing entry.
	 */
	public void showdataResult(JSONObject jsonRecord) {
		list = new ArrayList<HashMap<String, String>>();

		try {

			JSONArray jayArray = jsonRecord.getJSONArray("pageData");
			String pageName = null;
			String coverDir = jsonRecord.getString("coverDir");
			String pageDir = jsonRecord.getString("pageDir");
			//PDF数量
			pageNumber = jsonRecord.getString("pageNumber");

			for (int i = 0; i < jayArray.length(); i++) {

				HashMap<String, String> map = new HashMap<String, String>();
				JSONObject iten = jayArray.getJSONObject(i);
				pageName = iten.getString("pageName");

				map.put("pagename", pageName);
				map.put("img", coverDir + iten.getString("img"));
				map.put("pdfname", pageDir + iten.getString("pdf"));
				map.put("name", iten.getString("pdf"));
				list.add(map);
			}
			// count starts at the requested page; for 0 it keeps its value.
			if (postion1 != 0) {
				count = postion1;
			}
			xiazai(postion1);
			mPageSlider.setProgress(postion1);
			back();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	// 进行下载阅读 如果已存在不下载
	
	public void xiazai(int count) {
		// Resolves the local path of page count and shows it. When download_task has a record for
		// this pid and cityid, the page path is under pdfurl; otherwise the PDF is fetched over
		// HTTP into files unless that file already exists. The parameter shadows the field, and
		// callers pass the field. Any exception, including an out-of-range count, is printed and
		// no page is added.
		System.out.println("进来啦  啊  啊啊   ");
		HttpURLConnection connection = null;
		String filename1;
		InputStream istream;
		OutputStream output;
		try {
			// 获取page
			pagenumber = Integer.parseInt(pageNumber);

			// 获取需要下载的文件名称
			filename1 = list.get(count).get("name");
			// 获取在线的pdf路径
			urlString = list.get(count).get("pdfname");
			System.out.println("xiazai==========" + urlString + filename1);

			sdcardPath = new File(pdfurl+cityname+"/"+pid+"/"+filename1);
			files = fielurl + pid + cityname;

			if ( mDatabaseService.isExitByID1(pid,
					cityid, "download_task")) {
				for (int i = 0; i < 1; i++) {
					strs[i] = pdfurl+cityname+"/"+pid+"/"+filename1;
					System.out.println(strs[i] + "else");
				}

			} else {
				URL url = new URL(urlString);
				connection = (HttpURLConnection) url.openConnection();
				istream = connection.getInputStream();
				File file1 = new File(files);
				if (file1.exists() == false) {
					file1.mkdir();
				}
				File file2 = new File(files + "/" + filename1);
				// Rejects names from the JSON that would resolve outside files, such as one
				// containing "../", before anything is written.
				if (!isInsideDirectory(file1, file2)) {
					throw new IOException("Invalid file name: " + filename1);
				}
				// An existing file is reused without being written again.
				if (file2.exists() == false) {

					file2.createNewFile();
				    output = new FileOutputStream(file2);
					// 读取大文件
					byte[] buffer = new byte[1024];
					int len;
					try {
						while ((len = istream.read(buffer)) != -1) {
							output.write(buffer, 0, len);
						}
					} catch (IOException e) {
						// A part page would be taken for the whole one next time.
						output.close();
						istream.close();
						file2.delete();
						throw e;
					}

					output.flush();
					output.close();
					istream.close();

				}
				for (int i = 0; i < 1; i++) {
					strs[i] = files + "/" + filename1;
					System.out.println(strs[i] + "else");
				}
			}

			// strs[0] now holds the path just resolved.
			fanye(0);
			// Only page 0 gets its toast here; moveright and moveleft show their own.
			if (count == 0) {
				Toast.makeText(getApplicationContext(), "第1页", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
	 * separator appended to base stops a sibling such as /a/bc from matching /a/b, and dir itself
	 * does not count as inside.
	 */
	public static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Shows the page JSON saved under "data_json" + cityid + pid; when none is saved and the last
	 * check found a network, fetches data_update.json again.
	 */
	private void showDatabase() {

		String homeJson = sharedPreferences.getString("data_json" + cityid + pid, null);

		if (!Utils.isEmpty(homeJson)) {
 
			showdataResult(JSONHelper.stringToJson(homeJson));

		} else {

			if (GlobalData.getNetState()) {
				

				getJson(
						NetConstants.BASEURL + cityid + "/" + pid + "/"
								+ "data_update.json", DATAUPDATA);

			}

		}

	}

	/**
	 * Marks the next update check as a refresh; showviewUpdate clears it again.
	 */
	public void refresh() {
		isRefresh = true;
	}


	/**
	 * Starts a GetDataJsonTask for jsonUrl unless one exists and has not yet finished; a call made
	 * during a fetch is dropped, not queued.
	 */
	private void getJson(String jsonUrl, int state) {
		System.out.println("state" + state);
		if (mGetDataJsonTask == null || isUnLock) {
			System.out.println("else");
			isUnLock = false;
			mGetDataJsonTask = new GetDataJsonTask();
			mGetDataJsonTask.execute(jsonUrl, String.valueOf(state));
		} else {
			System.out.println("if");
		}
	}

	/**
	 * Forwards resume and pause to StatService for usage statistics.
	 */
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * Closes the current document and cancels the alert task before the base teardown.
	 */
	public void onDestroy() {
		if (core != null)
			core.onDestroy();
		if (mAlertTask != null) {
			mAlertTask.cancel(true);
			mAlertTask = null;
		}

		core = null;
		super.onDestroy();
	}

	
	/**
	 * Back, on its first press (repeat count 0), frees the shared Bitmap and returns to
	 * MainActivity as the back icon does; the method returns false for every key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			mHashMa = ExitApplication.getInstance().getmHashMap();
			System.out.println(mHashMa.size() + "=====onKeyDown.size()");
			for (int j = 0; j < mHashMa.size(); j++) {
			if (mHashMa.get("bm") != null) {
				if (!mHashMa.get("bm").isRecycled()) {
					mHashMa.get("bm").recycle();
					mHashMa.clear();
				}
			}
			}
			System.gc();
			
			Intent intent = new Intent();
			intent.setClass(MuPDFActivity.this, MainActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_right_out,
					R.anim.push_left_in);
			finish();
		}

		return false;
	}
	
	/**
	 * Whether the button bar is shown; onShowPress flips it.
	 */
	private boolean click  = false;
	/**
	 * Stops any automatic flipping before handing the event to the detector.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		
		readFlipper.stopFlipping();
		readFlipper.setAutoStart(false);
		return detector.onTouchEvent(event);
		
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		// Each press toggles the bar between visible and hidden.
		if (!click) {
			// 显示菜单
			mButtonsView.setVisibility(View.VISIBLE);
			click = true;
		} else   {
			mButtonsView.setVisibility(View.INVISIBLE);
			click = false;
		}
		float mScale = mDocView == null ? 1.0f : mDocView.getmScale();
    	
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		System.out.println("onSingleTabp...");
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		System.out.println("onScroll...");
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		System.out.println("onLongPress...");

	}

	/**
	 * The detector sees every event here, before the page view does; when it reports an event as
	 * handled, children get ACTION_CANCEL instead, so they do not act on it as well.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 手势被识别时取消子视图的触摸事件

		if (detector.onTouchEvent(ev)) {
			ev.setAction(MotionEvent.ACTION_CANCEL);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		System.out.println("onFling...");
		final int FLING_MIN_DISTANCE = 100;// 移动最小距离
		// Horizontal travel must exceed 100 pixels, and the velocities are not used: a swipe from
		// x 500 to x 350 gives diff 150 and turns forward, while 350 to 500 gives -150 and turns
		// back.
		float diff = e1.getX() - e2.getX();
		boolean isFiling = false;
		
		// Page turns happen only at scale 1.0, on a page that has loaded. A zoomed page is not
		// flipped by a fling.
		if(mDocView != null && mDocView.getmScale() == 1.0f) {
			
		
		if (diff > FLING_MIN_DISTANCE) {
			// 往右滑
			moveright();
			System.out.println("往右滑");
			isFiling = true;
		} else if (diff < -FLING_MIN_DISTANCE) {
			// 往左滑
			moveleft();
			System.out.println("往左滑");
			isFiling = true;
		}}
		// false when no page was turned, so the event counts as unhandled.
		return isFiling;
	}

	// 向右滑动 与返回键判断
	public void moveright() {
		// Moves forward one page by swapping the flipper's child for entry count+1 through xiazai;
		// the slider and buttons are resynced even at the last page, where only a toast is shown.
		// Example: with pagenumber 10 and count 3, count becomes 4, the toast says page 5 and
		// xiazai(4) loads entry 4.
		if (count < pagenumber-1) {
			// 设置动画
			readFlipper.setInAnimation(
					AnimationUtils.loadAnimation(this, R.anim.push_slow_left_in));
			readFlipper.setOutAnimation(
					AnimationUtils.loadAnimation(this, R.anim.push_slow_left_out));
            //添加复用机制
			readFlipper.removeViewAt(0);
			readFlipper.showNext();
			count++;
			// toast is one-based, while count is zero-based.
			toast = count + 1;
			
			Toast.makeText(getApplicationContext(), "第" + toast + "页",
			Toast.LENGTH_SHORT).show();
			mHashMa = ExitApplication.getInstance().getmHashMap();

			for (int j = 0; j < mHashMa.size(); j++) {
			if (mHashMa.get("bm") != null) {
				if (!mHashMa.get("bm").isRecycled()) {
					mHashMa.get("bm").recycle();
					mHashMa.clear();
				}
			}
			}
			System.gc();
			xiazai(count);
		} else {
			Toast.makeText(getApplicationContext(), "已是最后一页！！！", Toast.LENGTH_SHORT)
					.show();
		}

		mPageSlider.setProgress(count);
		back();

	}

	// 向左滑动 与返回键判断
	public void moveleft() {
		// The toast is built before the decrement, so count at that point is already the one-based
		// number of the target page: from count 4 it says page 4 and then loads entry 3.
		if (count != 0) {
			
			readFlipper.setInAnimation(
					AnimationUtils.loadAnimation(this, R.anim.push_slow_right_in));
			readFlipper.setOutAnimation(
					AnimationUtils.loadAnimation(this, R.anim.push_slow_right_out));
			readFlipper.removeViewAt(0);
			readFlipper.showNext();
			Toast.makeText(getApplicationContext(), "第" + count + "页",
					Toast.LENGTH_SHORT).show();
			
			count--;
			mHashMa = ExitApplication.getInstance().getmHashMap();
			for (int j = 0; j < mHashMa.size(); j++) {
			if (mHashMa.get("bm") != null) {
				if (!mHashMa.get("bm").isRecycled()) {
					mHashMa.get("bm").recycle();
					mHashMa.clear();
				}
			}
			}
			System.gc();
			xiazai(count);
		} else {

			Toast.makeText(getApplicationContext(), "当前为第一页！！！",
					Toast.LENGTH_SHORT).show();
		}
		mPageSlider.setProgress(count);
		back();

	}

	/**
	 * With pagenumber 10, count 0 disables back and enables next, count 9 disables next and
	 * enables back, and counts 1 to 8 enable both.
	 */
	public void back() {
		if (count < 1) {
			backBtn.setClickable(false);
			backBtn.setBackgroundDrawable(backFocus);
			if (pagenumber > 1) {
				nextBtn.setClickable(true);
				nextBtn.setBackgroundDrawable(next);
			}
		} else if (count > pagenumber-2) {
			// Reached only for count 1 or more, so the last page of a two-page issue (count 1,
			// pagenumber 2) lands here.
			nextBtn.setClickable(false);
			nextBtn.setBackgroundDrawable(nextFocus);
			backBtn.setClickable(true);
			backBtn.setBackgroundDrawable(back);
		} else if (count >= 1 && count <= pagenumber-2) {
			backBtn.setClickable(true);
			backBtn.setBackgroundDrawable(back);
			nextBtn.setClickable(true);
			nextBtn.setBackgroundDrawable(next);
		}
	}
	
	/**
	 * Root view set as content in onCreate; the contents buttons replace its children.
	 */
	RelativeLayout layout1;

	/**
	 * Reads data.json from disk and shows the object under its "JSONObject" key, the same wrapping
	 * the network responses use; JSON and IO errors are only printed.
	 */
	private void getLocalData(File file) {

		InputStream reader;
		try {
			reader = new FileInputStream(file);
			String data = RestClient.convertStreamToString(reader);
			reader.close();

			if (data != null) {
				JSONObject mJSONObject = JSONHelper.stringToJson(data);

				try {

					JSONObject mJSONObject1 = mJSONObject
							.getJSONObject("JSONObject");
					showdataResult(mJSONObject1);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/***
	 * 网络是否可用
	 */
	public static boolean detect(Activity act) {
		// True only when an active network exists and reports itself available; a missing
		// ConnectivityManager counts as offline.
		boolean netState = false;
		ConnectivityManager conn = (ConnectivityManager) act
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		if (conn != null) {
			NetworkInfo networkinfo = conn.getActiveNetworkInfo();

			if (networkinfo != null && networkinfo.isAvailable()) {
				// 当前网络是连接的
				netState = true;
			}
		}
		return netState;
	}
	
	/**
	 * Fetches one JSON URL off the UI thread; the second parameter picks the handling in
	 * onPostExecute: 1 compares the update time, 2 stores and shows the page list.
	 */
	protected class GetDataJsonTask extends AsyncTask<String, String, JSONObject> {
		int jsonState = 0;

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject json = null;
			try {
				json = NetJson.getJson(params[0]);
				// Parsed after the fetch, so when the fetch throws, jsonState stays 0 and the
				// result is null.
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
			// Set before handling, so that case 1 can start the data.json fetch through getJson.
			isUnLock = true;
			if (result != null) {
				try {
					JSONObject json = result.getJSONObject("JSONObject");
 
					switch (jsonState) {
					case 1:
						dataUpdateId = json.getString("updateTime");
						// An updateTime equal to the saved one means the saved page JSON is
						// current, so it is shown without downloading data.json.
						if (dataUpdateId.equals(latesDataUpdate)) {
							if (isRefresh) {
								if (isShow) {
									Toast.makeText(MuPDFActivity.this, R.string.newest_content, Toast.LENGTH_SHORT).show();
								} else {
									System.out.println("00");
									showDatabase();
								}
							} else {
								System.out.println("11");
								showDatabase();
							}

						} else {
							getJson(NetConstants.BASEURL + cityid + "/" + pid
									+ "/" + "data.json", DATA);

						}
						break;
					case 2:
						System.out.println("PlateActivity==" + json);
						SharedPreferences.Editor editor = sharedPreferences.edit();
						// Saves the update id together with the page JSON, so both describe the
						// same version; commit writes synchronously.
						editor.putString("data_update_id" + cityid + pid, dataUpdateId);
						editor.putString("data_json" + cityid + pid, String.valueOf(json));
						editor.commit();
						showdataResult(json);

						break;
					}

				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				// A failed fetch only shows a toast, and no page list is loaded.
				Toast.makeText(MuPDFActivity.this, R.string.global_network_error_title, Toast.LENGTH_SHORT).show();

			}
		}
	}

}
