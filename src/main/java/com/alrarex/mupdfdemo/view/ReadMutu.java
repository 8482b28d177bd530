/*
 * Shows an issue's table of contents as a grid built by MuluAdapter, which is also given the
 * issue's pid and cityname. The constructor stores the issue's identifiers and a return position,
 * then init inflates the layout and wires the handlers before showpagename binds the grid. Both
 * handlers clear the bitmap map from ExitApplication before starting MuPDFActivity: a grid tap
 * opens the reader at the tapped index, the back image at the position given to the constructor.
 */
package com.alrarex.mupdfdemo.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.artifex.chenhong.R;
import com.artifex.mupdfdemo.MuPDFActivity;
import com.artifex.mupdfdemo.model.MuluAdapter;
import com.artifex.mupdfdemo.utils.ExitApplication;

import java.util.HashMap;
import java.util.List;

public class ReadMutu extends LinearLayout {
	private MuPDFActivity mPlateActivity;
	private List<HashMap<String, String>> pagenmaeList;
	private GridView mGridView;
	private MuluAdapter mMuluAdapter;
	private String cityid=null;
	private String pid=null;
	private String index =null;
	private String cityname = null;
	/**
	 * Reader position the back image returns to.
	 */
	private String counts = null;
	private ImageView fanhui;
	/**
	 * Set only inside the click handlers and set back to null once the map is cleared.
	 */
	private HashMap<String, Bitmap> mHashMa=null;
	public ReadMutu(MuPDFActivity context,
			List<HashMap<String, String>> pagenmaeList, String cityid,
			String pid, String cityname,String count) {
		super(context);
		mPlateActivity = context;
		this.pagenmaeList = pagenmaeList;
		this.cityid=cityid;
		this.pid=pid;
		this.cityname = cityname;
		this.counts = count;
		init();
		showpagename();
	}
	public void init() {
		// attachToRoot is true, so the grid and back image become children of this view and
		// findViewById below can find them.
		LayoutInflater.from(mPlateActivity).inflate(R.layout.mulutu, this,true);
		mGridView=(GridView)findViewById(R.id.mulutu_gridview);
		fanhui = (ImageView) findViewById(R.id.fanhui);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Clears the bitmap map before handing control to the reader; unlike the home
				// grid, no garbage collection is requested here.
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
				// The tapped cell's zero-based position becomes the start position, e.g. the third
				// cell sends "2".
				index=String.valueOf(position);
		        Intent intent = new Intent();
		        intent.putExtra("pid",pid);
		        intent.putExtra("cityname",cityname);
		        intent.putExtra("cityid", cityid);
				intent.putExtra("postioin",index);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setClass(mPlateActivity, MuPDFActivity.class);
				mPlateActivity.startActivity(intent);
			}
		});
		fanhui.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same clearing as a grid tap, so the map is emptied on both paths into the
				// reader.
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
		        Intent intent = new Intent();
		        intent.putExtra("pid",pid);
		        intent.putExtra("cityname",cityname);
		        intent.putExtra("cityid", cityid);
				// Back sends the stored position rather than a tapped index.
				intent.putExtra("postioin",counts);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setClass(mPlateActivity, MuPDFActivity.class);
				mPlateActivity.startActivity(intent);
			}
		});
	}
	/**
	 * Needs mGridView, which init looks up, so init must run first.
	 */
	public void showpagename(){
		mMuluAdapter=new MuluAdapter(mPlateActivity,pagenmaeList,pid,cityname);
		mGridView.setAdapter(mMuluAdapter);
	}
}
