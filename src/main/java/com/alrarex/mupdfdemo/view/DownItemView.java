/*
 * Shows one download task as a row in a list and drives that task's download. After construction,
 * setDataSource must be called: it inflates the row, then binds the item's data. An unfinished
 * item gets a TaskController, which is handed to ControlScheduler and reports back through
 * MyHandler using the message codes at the end of the class. Play and delete taps set lock and
 * wait for a STARTED or PAUSED message to clear it. A finished item opens its PDF in MuPDFActivity
 * when its data.json exists; otherwise its row, database record and folder are removed.
 */
package com.alrarex.mupdfdemo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.chenhong.BaseActivity;
import com.artifex.chenhong.R;
import com.artifex.mupdfdemo.MuPDFActivity;
import com.artifex.mupdfdemo.data.DownTaskItem;
import com.artifex.mupdfdemo.data.GlobalData;
import com.artifex.mupdfdemo.db.DatabaseService;
import com.artifex.mupdfdemo.task.ControlScheduler;
import com.artifex.mupdfdemo.task.TaskController;
import com.artifex.mupdfdemo.task.TaskUtils;
import com.artifex.mupdfdemo.utils.FileUtils;
import com.artifex.mupdfdemo.utils.NetworkUtils;
import com.artifex.mupdfdemo.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;

public class DownItemView extends LinearLayout {

	private DelayImageView cover;
	private Context mContext;
	private LinearLayout roomLL;
	private LinearLayout noFinishLl;
	private StaticProgressBar downProgressBar;
	private TextView downProgressText;
	private ImageView play;
	private ImageView delete;
	private DownTaskItem taskItem;
	private Handler handler = null;
	private TaskController controller = null;
	private TextView fifleSize;
	/**
	 * Total size in MiB. It stays 0 while the total is unknown, and MyHandler recomputes it the
	 * first time it is still 0.
	 */
	private float sizeFloat;
	/**
	 * True while the play button shows the play icon and the task is not running. A new row starts
	 * paused until its saved state says otherwise.
	 */
	private Boolean paused = true;
	/**
	 * Set when a start or pause request goes to the scheduler. MyHandler clears it on STARTED,
	 * PAUSED or ERROR; while it is set, further play, delete or resume taps only log.
	 */
	private Boolean lock = false;
	
	private DatabaseService mDatabaseService;
	private TextView title;
	/**
	 * Last finished byte count seen in a PROGRESS_CHANGE message. It is written back to the item
	 * on PAUSED.
	 */
	private long finishSize;
	private TextView issue;
	private TextView cityname;
	private LinearLayout finishLl;
	private ImageView postDelete;
	private ImageView postRead;
	/**
	 * Whether the item is complete. It decides which cover source the layout listener loads.
	 */
	private boolean isFinish = false;
	/**
	 * isData is set once initData has run and isSize once the cover has been measured. The cover
	 * is loaded by whichever of the two happens second; isImgageShow stops a second load.
	 */
	private boolean isData = false;
	private boolean isSize = false;
	private boolean isImgageShow = false;
	private int imgWidth;
	private File imgFile;
	/**
	 * Prefix of the PDF path built in jumpToRead, followed by city name, id and "<id>.pdf".
	 */
	private String pdfurl = "/mnt/sdcard/chxx/download/";
	private Uri uri;
	
	public DownItemView(Context context) {
		super(context);
		this.mContext = context;
	}

	public DownItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}
	
	/**
	 * roomLL is the parent this row removes itself from in deleteDataAndView. initView must come
	 * first because initData fills the views it finds.
	 */
	public void setDataSource(LinearLayout roomLL,DownTaskItem downTaskItem){
		this.roomLL = roomLL;
		this.taskItem = downTaskItem;
		initView();
		initData();
	}

	private void initView(){
		mDatabaseService = new DatabaseService(mContext);
		LayoutInflater.from(mContext).inflate(R.layout.down_item, this, true);

		play = (ImageView) findViewById(R.id.down_item_play);
		delete = (ImageView) findViewById(R.id.down_item_delete);
		
		noFinishLl = (LinearLayout) findViewById(R.id.down_item_no_finfish);
		downProgressBar = (StaticProgressBar) findViewById(R.id.down_item_progress);
		downProgressBar.setProgress(0);
		downProgressText = (TextView) findViewById(R.id.down_item_progress_text);
		
		finishLl = (LinearLayout) findViewById(R.id.down_item_finfish);
		postDelete = (ImageView) findViewById(R.id.down_item_post_delete);
		postRead = (ImageView) findViewById(R.id.down_item_post_read);
		
		issue = (TextView) findViewById(R.id.down_item_issue);
		fifleSize = (TextView) findViewById(R.id.down_item_filesize);
		cityname = (TextView) findViewById(R.id.down_item_cityname);
		title = (TextView) findViewById(R.id.title);
		cover = (DelayImageView) findViewById(R.id.down_item_img);
		cover.setClickable(true);
		// The cover's width is only known after layout, so it is read in a one-shot global layout
		// listener.
		ViewTreeObserver vto2 = cover.getViewTreeObserver();
		vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed on the first call so the sizing and loading below run only once.
				cover.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				int imgWidth = cover.getMeasuredWidth();
				cover.setBgResource(R.drawable.bujing);
				cover.setWidth(imgWidth, 0);
				isSize = true;
				// Loads the cover here only if initData has already run; otherwise initData loads
				// it once isSize is set.
				if(isData && !isImgageShow){
					isImgageShow = true;
					if(isFinish){
						// A finished item prefers its locally saved cover image and falls back to
						// the cover URL.
						if(imgFile.exists()){
							cover.loadImage(mContext.getApplicationContext(), taskItem.getId(), taskItem.getId()+".jpg", true);
						}else{
							cover.loadImage(mContext.getApplicationContext(), null, taskItem.getCoverUrl(), false);
						}
					}else{
						cover.loadImage(mContext.getApplicationContext(), null, taskItem.getCoverUrl(), false);
					}
				}
			}
		});
	}
	
	private void initData(){
		// Example: 5,242,880 bytes gives 5.0 and shows "5.0M"; 1,600,000 bytes gives 1.5259 and
		// rounds half-up to "1.5M".
		sizeFloat = (float) taskItem.getTotalSize() / (1024 * 1024);
		BigDecimal bd = new BigDecimal(sizeFloat);
		bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
		this.fifleSize.setText(bd + "M");
		issue.setText(taskItem.getIssueDate());
		cityname.setText(taskItem.getCityname());
		System.out.println(taskItem.getTitle()+"taskItem.getTitle()"+title+taskItem.getCityname());
		title.setText(taskItem.getTitle());
		
		cover.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				sysncRead();
			}
		});
		
		postRead.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				sysncRead();
			}
		});
		
		postDelete.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				createDoewnloadedConfirmDialog(true).show();
			}
			
		});

		play.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Starting or pausing needs an SD card, a network and at least 50 MiB (52,428,800
				// bytes) free. On failure, the toast names the first missing condition: SD card,
				// then storage, then network.
				if(Utils.checkSDCard() && NetworkUtils.isNetworkAvailable(getContext()) && Utils.getAvailableStore()>=50*1024*1024){
					synchronized (lock) {
						// While a request is still pending the tap only logs. Otherwise the tap
						// toggles paused and the icon and asks the scheduler to start or pause;
						// the lock is released by MyHandler.
						if (lock) {
							Log.i("View", "操作尚未完成，请等待！");
						} else {
							lock = true;
							if (paused) {
								paused = false;
								play.setImageResource(R.drawable.download_pause);
								ControlScheduler.getInstance().start(controller);
							} else {
								paused = true;
								play.setImageResource(R.drawable.download_play);
								ControlScheduler.getInstance().pause(controller);
							}
						}
					}
				}else if(!Utils.checkSDCard()){
					Toast.makeText(getContext(),R.string.no_sd, Toast.LENGTH_SHORT).show();
				}else if(Utils.getAvailableStore()<50*1024*1024){
					Toast.makeText(getContext(),R.string.small_sd, Toast.LENGTH_SHORT).show();
				}else if(!NetworkUtils.isNetworkAvailable(getContext())){
					Toast.makeText(getContext(),R.string.network_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A running download is paused before the dialog opens, and the dialog is built
				// with isPause false so that Cancel resumes it. An already paused download just
				// gets the dialog.
				if(!paused){
					synchronized (lock) {
						if (lock) {
							Log.i("View", "操作尚未完成，请等待！");
						} else {
							lock = true;
							paused = true;
							play.setImageResource(R.drawable.download_play);
							ControlScheduler.getInstance().pause(controller);
							createDoewnloadedConfirmDialog(false).show();
						}
					}
				}else{
					createDoewnloadedConfirmDialog(true).show();
				}
			}
		});

		// Set for every row: the layout listener reads it once a download finishes, too.
		imgFile = new File(BaseActivity.DOWNLOAD_ROOT_CATALOG+taskItem.getCityname(),String.valueOf(taskItem.getId())+taskItem.getId()+".jpg");
		// A finished task shows the read and delete panel instead of the progress controls, and
		// its cover stays clickable for reading.
		if(taskItem.getStatus() == DownTaskItem.FINISHED){
			isFinish = true;
			delete.setVisibility(View.INVISIBLE);
			play.setVisibility(View.GONE);
			noFinishLl.setVisibility(View.GONE);
			finishLl.setVisibility(View.VISIBLE);
			isData = true;
			// If the cover was already measured, it is loaded now because the layout listener
			// skipped it.
			if(isSize && !isImgageShow){
				isImgageShow = true;
				if(imgFile.exists()){
					cover.loadImage(mContext.getApplicationContext(), taskItem.getId(), taskItem.getId()+".jpg", true);
				}else{
					cover.loadImage(mContext.getApplicationContext(), null, taskItem.getCoverUrl(), false);
				}
			}
		}else{
			// The cover stays unclickable until a FINISH message enables it.
			isFinish = false;
			delete.setVisibility(View.VISIBLE);
			play.setVisibility(View.VISIBLE);
			noFinishLl.setVisibility(View.VISIBLE);
			finishLl.setVisibility(View.GONE);
			cover.setClickable(false);
			isData = true;
			if(isSize){
				isImgageShow = true;
				cover.loadImage(mContext.getApplicationContext(), null, taskItem.getCoverUrl(), false);
			}
			// The handler and controller are created once per row, and the controller reports to
			// this row's handler.
			if (handler == null) {
				handler = new MyHandler();
			}
			if (controller == null) {
				controller = new TaskController(mContext, taskItem);
			}
			controller.setViewHandler(handler);
	
			
			// Restores the saved state: PLAY restarts the download and PAUSE registers it paused.
			// Any other state leaves the controller unsubmitted.
			if (taskItem.getState() == DownTaskItem.PLAY) {
				paused = false;
				play.setImageResource(R.drawable.download_pause);
				ControlScheduler.getInstance().start(controller);
			} else if (taskItem.getState() == DownTaskItem.PAUSE) {
				paused = true;
				play.setImageResource(R.drawable.download_play);
				ControlScheduler.getInstance().pause(controller);
			}
	
			float progress = 0;
			// With no total size, progress stays 0 and shows "0.0%".
			if (taskItem.getTotalSize() != 0) {
				// restore the progress from the size of the partially downloaded file
				String fileName = BaseActivity.DOWNLOAD_ROOT_CATALOG+taskItem.getCityname()+"/"+taskItem.getId()+"/"+TaskUtils.getDownloadingFileName(taskItem.getUrl());
				System.out.println("fileName============="+fileName);
				if(fileIsExists(fileName)){
					RandomAccessFile file;
					try {
						file = new RandomAccessFile(fileName,"rw");
						taskItem.setFinishedSize(file.length());
						file.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}else{
					taskItem.setFinishedSize(0);
				}
				
				// Example: 3,000,000 of 12,000,000 bytes gives 25.0. Only an exact 100 switches
				// the row to the finished panel and drops its controller and handler.
				progress = (float) taskItem.getFinishedSize() / taskItem.getTotalSize() * 100;
				if(progress == 100){
					controller = null;
					handler = null;
					delete.setVisibility(View.INVISIBLE);
					play.setVisibility(View.GONE);
					noFinishLl.setVisibility(View.GONE);
					finishLl.setVisibility(View.VISIBLE);
				}
			}
			BigDecimal progressBd = new BigDecimal(progress);
			progressBd = progressBd.setScale(1, BigDecimal.ROUND_HALF_UP);
			// The bar gets the truncated integer and the text gets one rounded decimal, so 33.36
			// shows a bar of 33 and "33.4%".
			downProgressBar.setProgress((int) progress);
			downProgressText.setText(progressBd + "%");
		}
	}
	
	/**
	 * The presence of data.json in the item's folder decides whether it can be read. Without it,
	 * the row and its stored data are deleted.
	 */
	protected void sysncRead() {
		String fileName = BaseActivity.DOWNLOAD_ROOT_CATALOG+taskItem.getCityname()+"/"+taskItem.getId()+"/"+"data.json";
		System.out.println(fileName+"fileName");
		if(fileIsExists(fileName)){
			jumpToRead();
		}else{
			Toast.makeText(this.mContext, R.string.down_file_no_exist, 0).show();
			deleteDataAndView();
		}
	}

	/**
	 * Returns File.exists for the given path.
	 */
	public boolean fileIsExists(String file){
        File f=new File(file);
        if(!f.exists()){
            return false;
        }
        return true;
    }
	
	/**
	 * Removes the database record by id and city id, deletes the item's catalog directory and
	 * detaches this row. An IOException skips the remaining steps and leaves the row in place.
	 */
	public void deleteDataAndView(){
		try {
			mDatabaseService.deleteDownById(taskItem.getId(),taskItem.getCityid());
			FileUtils.deleteFile(new File(taskItem.getCatalog()));
			roomLL.removeView(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Records the id in GlobalData and opens the PDF file URI in MuPDFActivity with ACTION_VIEW
	 * and city and id extras. mContext must be an Activity for the transition call.
	 */
	@SuppressWarnings("deprecation")
	protected void jumpToRead() {
		GlobalData.setId(taskItem.getId());
		File sdcardPath = new File(pdfurl+taskItem.getCityname()+"/"+taskItem.getId()+"/"+taskItem.getId()+".pdf");
		System.out.println("进来阅读咯");
		uri = Uri.fromFile(sdcardPath);
		Intent intent = new Intent(mContext,MuPDFActivity.class);
		intent.putExtra("postioin", "0");
		intent.putExtra("cityid", taskItem.getCityid());
		intent.putExtra("pid",taskItem.getId());
		intent.putExtra("cityname",taskItem.getCityname());
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(uri);
		mContext.startActivity(intent);
		((Activity) mContext).overridePendingTransition(R.anim.push_right_in,
				R.anim.push_left_out);
	}

	
	@SuppressWarnings("deprecation")
	public Dialog createDoewnloadedConfirmDialog(final boolean isPause) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getString(R.string.delete_prompt));
		builder.setMessage(mContext.getString(R.string.delete_message));
		builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if(!isPause){
						synchronized (lock) {
							if (lock) {
								Log.i("View", "操作尚未完成，请等待！");
							} else {
								lock = true;
								paused = false;
								play.setImageResource(R.drawable.download_pause);
								ControlScheduler.getInstance().start(controller);
								dialog.dismiss();
							}
						}
					}
				}
		});
		builder.setPositiveButton(R.string.enter,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					deleteDataAndView();
				}
		});
		dialog = builder.create();
		return dialog;
	}
	
	/**
	 * Bound to the looper of the thread that ran initData. It turns controller messages into row
	 * updates and persists start and pause states.
	 */
	private final class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == DownItemView.PROGRESS_CHANGE) {
				// Saved with the state when the download is paused.
				finishSize = taskItem.getFinishedSize();
				// Fills in the size label the first time a total size becomes known.
				if(sizeFloat == 0){
					sizeFloat = (float) taskItem.getTotalSize() / (1024 * 1024);
					BigDecimal bd = new BigDecimal(sizeFloat);
					bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
					fifleSize.setText(bd + "M");
				}
				if (taskItem.getTotalSize() != 0) {
					// Uses the same percentage and rounding as initData; a zero total shows 0%.
					float progress = (float) taskItem.getFinishedSize() / taskItem.getTotalSize() * 100;
					BigDecimal bd = new BigDecimal(progress);
					bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
					downProgressBar.setProgress((int) progress);
					downProgressText.setText(bd + "%");
				}else{
					downProgressBar.setProgress(0);
					downProgressText.setText("0%");
				}
			} else if (msg.what == DownItemView.DOWNLOAD_SUCCESS) {
				// Leaves lock set, so later play, delete and resume taps only log, and hides the
				// controls.
				lock = true;
				delete.setVisibility(View.INVISIBLE);
				play.setVisibility(View.GONE);
				downProgressBar.setVisibility(View.GONE);
				downProgressText.setText(R.string.down_finish);
			} else if (msg.what == DownItemView.FINISH) {
				// Switches the row to the finished panel and makes the cover open the reader.
				isFinish = true;
				noFinishLl.setVisibility(View.GONE);
				finishLl.setVisibility(View.VISIBLE);
				cover.setClickable(true);
			} else if (msg.what == DownItemView.ERROR) {
				// Clears the pending request, then removes the row and its record and files.
				synchronized (lock) {
					lock = false;
				}
				deleteDataAndView();
			} else if (msg.what == DownItemView.PAUSED) {
				// Acts only on a pending request: it saves the last seen finished size and the
				// PAUSE state to the database.
				if (lock) {
					lock = false;
					taskItem.setFinishedSize(finishSize);
					taskItem.setState(DownTaskItem.PAUSE);
					mDatabaseService.updateDownTask(taskItem);
					Log.i("View", "收到暂停通知，已暂停！");
				}
			} else if (msg.what == DownItemView.STARTED) {
				// Acts only on a pending request, saving the PLAY state so the row resumes when
				// rebuilt.
				if (lock) {
					lock = false;
					taskItem.setState(DownTaskItem.PLAY);
					mDatabaseService.updateDownTask(taskItem);
					Log.i("View", "收到开始通知，已开始！");
				}
			}
		}

	}

	/**
	 * Values of msg.what handled by MyHandler; a sender must use these codes.
	 */
	public static int PROGRESS_CHANGE = 1;
	public static int DOWNLOAD_SUCCESS = 2;
	public static int ERROR = 3;
	public static int PAUSED = 4;
	public static int STARTED = 5;
	public static int FINISH = 6;
	

}
