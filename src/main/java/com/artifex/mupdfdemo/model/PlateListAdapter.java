/*
 * Feeds a list view from a list of maps, one row per map, reusing recycled rows. Each row's text
 * comes from its map's "pagename" entry, and the activity only supplies the inflater's context.
 */
package com.artifex.mupdfdemo.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.artifex.chenhong.R;
import com.artifex.mupdfdemo.MuPDFActivity;

import java.util.HashMap;
import java.util.List;

/**
 * The reader's contents: one row per page, showing its "pagename".
 */
public class PlateListAdapter extends BaseAdapter {

	private MuPDFActivity mPlateActivity;
	private List<HashMap<String, String>> pagenameList;

	public PlateListAdapter(MuPDFActivity mPlateActivity, List<HashMap<String, String>> pagenameList) {
		this.mPlateActivity = mPlateActivity;
		this.pagenameList = pagenameList;
	}

	public int getCount() {
		return pagenameList.size();
	}

	public Object getItem(int position) {
		return pagenameList.get(position);
	}

	/**
	 * The position doubles as the id, so a row's id changes if items are added or removed before
	 * it.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated against parent without attaching it, so the row gets the parent's layout
			// params. A recycled row skips this step.
			convertView = LayoutInflater.from(mPlateActivity).inflate(R.layout.plate_list_item, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(R.id.plate_list_item_text);
		text.setText(pagenameList.get(position).get("pagename"));
		return convertView;
	}
}
