/*
 * Builds the downloads screen from the download records stored in the database. init must be
 * called after construction: it inflates the layout, loads two title drawables, wires the settings
 * button to the activity's about dialog and adds one DownItemView per stored task. addDownView
 * later inserts new tasks at the top. onDestroy detaches the loaded drawables' callbacks.
 */
package com.alrarex.mupdfdemo.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.artifex.chenhong.MainActivity;
import com.artifex.chenhong.R;
import com.artifex.mupdfdemo.data.DownTaskItem;
import com.artifex.mupdfdemo.db.DatabaseService;
import com.artifex.mupdfdemo.task.ControlScheduler;

import java.util.List;

public class DownloadView extends LinearLayout {
	private LinearLayout downLl;
	private DatabaseService mDatabaseService;
	private List<DownTaskItem> downList;
	private ImageView imageshezhi;
	private ImageView TvDownload;
	private MainActivity mMainActivity;
	private Drawable logoDrawable;
	private Drawable tvDrawable;
	/**
	 * Compared with is3G, so the warning shows when the connection is mobile. MM counts
	 * addDownView calls so that only the first one can warn.
	 */
	private boolean istrue3G = true;
	private int MM = 0;
	
	public DownloadView(MainActivity context) {
		super(context);
		mMainActivity = context;
	}

	public DownloadView(MainActivity context,AttributeSet attrs) {
		super(context, attrs);
		mMainActivity = context;
	}

	public void init() {
		LayoutInflater.from(mMainActivity).inflate(R.layout.down, this, true);
		mDatabaseService = new DatabaseService(mMainActivity);
		// If decoding runs out of memory, the error is printed and init goes on without the
		// drawables.
		try {
			logoDrawable = getResources().getDrawable(R.drawable.newest_title);
			tvDrawable = getResources().getDrawable(R.drawable.newest_shezhi);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		initView();
		showDownView();
	}

	private void initView(){
		downLl = (LinearLayout) findViewById(R.id.down_ll);
		imageshezhi = (ImageView) findViewById(R.id.title_shezhi);
		imageshezhi.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				mMainActivity.aboutDialog();
			}
		});
	}
	
	private void showDownView(){
		downList = mDatabaseService.getAllDownloadData();
		System.out.println("downList.size()====="+downList.size());
		// The scheduler is emptied before rows are rebuilt; each unfinished row then re-submits
		// its own controller according to its saved state.
		ControlScheduler.removeAll();
		int dowSize = downList.size();
		// With no records, only a toast is shown and the list stays empty.
		if(dowSize == 0){
			Toast.makeText(mMainActivity,R.string.no_download, Toast.LENGTH_SHORT).show();
		}else{
			for(int i = 0;i<dowSize;i++){
				DownItemView downItemView = new DownItemView(mMainActivity);
				downItemView.setDataSource(downLl, downList.get(i));
				System.out.println(downList.get(i).getTitle()+"fgfdgdgdf"+downList.get(i).getCityname());
				downLl.addView(downItemView,new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			}
		}
	}
	
	
	
	public void addDownView(DownTaskItem downTaskItem){
		MM++;
		// Warns about a mobile connection only on the first added task.
		if(MM == 1 && is3G(mMainActivity) == istrue3G)
			Toast.makeText(mMainActivity,"当前是3G网络，建议您改为wifi网络！！！", Toast.LENGTH_SHORT).show();
		DownItemView downItemView = new DownItemView(mMainActivity);
		downItemView.setDataSource(downLl, downTaskItem);
		// Index 0 puts the newest task at the top of the list.
		downLl.addView(downItemView,0,new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}
	
	/**
	 * True only when there is an active connection of mobile type; no active network gives false.
	 */
	public static boolean is3G(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null
				&& activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			return true;
		}
		return false;
	}
	
	protected void onDestroy() {
		logoDrawable.setCallback(null);
		tvDrawable.setCallback(null);
		System.gc();
	}

}
