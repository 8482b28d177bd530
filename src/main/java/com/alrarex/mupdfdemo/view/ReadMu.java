/*
 * Shows an issue's table of contents as a list of page names. The constructor stores the issue's
 * pid, cityid, cityname and a return position, then init inflates the layout and wires the
 * handlers before showpagename binds the list, which needs the ListView that init looked up.
 * Tapping a row reopens MuPDFActivity at that row's index; the back image reopens it at the
 * position given to the constructor.
 */
package com.alrarex.mupdfdemo.view;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.artifex.chenhong.R;
import com.artifex.mupdfdemo.MuPDFActivity;
import com.artifex.mupdfdemo.MuPDFReaderView;
import com.artifex.mupdfdemo.ReaderView;
import com.artifex.mupdfdemo.model.PlateListAdapter;

import java.util.HashMap;
import java.util.List;

public class ReadMu extends LinearLayout {
	private MuPDFActivity mPlateActivity;
	private List<HashMap<String, String>> pagenmaeList;
	private Uri uri;
	/**
	 * Row index as a string, filled in on each tap and sent as the reader's start position.
	 */
	private String index=null;
	private String cityid;
	private String cityname = null;
	/**
	 * Position the back image returns the reader to.
	 */
	private String counts = null;
	private String pid;
	private PlateListAdapter mPlateListAdapter;
	private ListView mListView;
	private MuPDFReaderView mDocView;
	private ImageView fanhui;
	private ReaderView mReaderView;

	public ReadMu(MuPDFActivity context,
			List<HashMap<String, String>> pagenmaeList,String cityid,String pid,String cityname,String count) {
		super(context);
		this.pagenmaeList=pagenmaeList;
		System.out.println(this.pagenmaeList + "pagenmaeList");
		mPlateActivity = context;
		this.cityid=cityid;
		this.pid=pid;
		this.cityname=cityname;
		this.counts=count;
		mReaderView=new ReaderView(mPlateActivity);
		init();
		showpagename();
	}

	public void init() {
		LayoutInflater.from(mPlateActivity).inflate(R.layout.mulu, this,
				true);
		mListView = (ListView) findViewById(R.id.mulu_lv);
		fanhui = (ImageView) findViewById(R.id.fanhui);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The clicked row's zero-based position is sent as the "postioin" extra, e.g. the
				// fourth row sends "3".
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
		        Intent intent = new Intent();
		        intent.putExtra("pid",pid);
		        intent.putExtra("cityname",cityname);
		        intent.putExtra("cityid", cityid);
				// Back sends the stored position rather than a row index.
				intent.putExtra("postioin",counts);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setClass(mPlateActivity, MuPDFActivity.class);
				mPlateActivity.startActivity(intent);
			}
		});
	}
	/**
	 * Binds a new adapter over pagenmaeList; init must have run first so mListView is set.
	 */
	public void showpagename(){
		mPlateListAdapter = new PlateListAdapter(mPlateActivity, pagenmaeList);
		mListView.setAdapter(mPlateListAdapter);
	}
}
