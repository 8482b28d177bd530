package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Stand-in for MuPDF's page adapter. Each page file of the reader holds one page, and its view
 * here is a plain page-coloured sheet instead of the rendered page.
 */
public class MuPDFPageAdapter extends BaseAdapter {

	private final Context mContext;
	private final MuPDFCore mCore;

	public MuPDFPageAdapter(Context context, MuPDFCore core) {
		mContext = context;
		mCore = core;
	}

	public int getCount() {
		return 1;
	}

	public Object getItem(int position) {
		return mCore;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View page = new View(mContext);
		page.setBackgroundColor(Color.WHITE);
		page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return page;
	}
}
