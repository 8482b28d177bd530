/*
 * Lays out history issues three per row, each row drawing top and bottom backgrounds and up to
 * three HistoryItemView cells that receive the issue, the DownloadView and the city id and name.
 * The row count is computed once in the constructor, so the adapter reflects the list's size at
 * construction time only.
 */
package com.artifex.mupdfdemo.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.alrarex.mupdfdemo.view.DownloadView;
import com.alrarex.mupdfdemo.view.HistoryItemView;
import com.artifex.chenhong.R;
import com.artifex.mupdfdemo.data.HistoryItem;

import java.util.List;

public class HistoryListAdapter extends BaseAdapter {

	private Context mContext;
	private List<HistoryItem> historyList;
	private String Historycityid;
	private String historycityname;
	private DownloadView mDownLoadView;

	private int size;
	private int count;

	private Drawable topDrawable;
	private Drawable bottomDrawable;

	public HistoryListAdapter(Context Context, List<HistoryItem> ItemList,
			DownloadView view, String cityid, String cityname) {

		this.mContext = Context;
		this.historyList = ItemList;
		this.mDownLoadView = view;
		this.Historycityid = cityid;
		this.historycityname = cityname;

		// Rows = (size - 1) / 3 + 1 with integer division: size 7 gives 3 rows, size 3 gives 1,
		// and size 0 also gives 1, since -1 / 3 is 0 in Java.
		size = historyList.size();
		// 每行显示三项
		count = (size - 1) / 3 + 1;
		
		topDrawable = mContext.getResources().getDrawable(R.drawable.history_top);
		bottomDrawable = mContext.getResources().getDrawable(R.drawable.history_bottom);
	}

	public int getCount() {
		return count;
	}

	/**
	 * A row holds up to three issues, so no single item object or id is returned.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder mHolder;

		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.history_row, null);
			mHolder = new ViewHolder();
			mHolder.historyTopImg = (ImageView) convertView
					.findViewById(R.id.history_top_bg);
			mHolder.historyBottomImg = (ImageView) convertView
					.findViewById(R.id.history_bottom_bg);
			mHolder.historyItem1 = (HistoryItemView) convertView
					.findViewById(R.id.history_item_1);
			mHolder.historyItem2 = (HistoryItemView) convertView
					.findViewById(R.id.history_item_2);
			mHolder.historyItem3 = (HistoryItemView) convertView
					.findViewById(R.id.history_item_3);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		// Backgrounds are set on every bind, whether the row is new or recycled.
		mHolder.historyTopImg.setBackgroundDrawable(topDrawable);
		mHolder.historyBottomImg.setBackgroundDrawable(bottomDrawable);
		
		// Row p shows issues 3p, 3p+1 and 3p+2; with size 7, row 2 shows issue 6 and hides the
		// other two cells.
		if (position * 3 < size) {
			mHolder.historyItem1.setData(historyList.get(position * 3),
					mDownLoadView, Historycityid, historycityname);
		}
		// A recycled row hides the cells that this row has no issue for.
		mHolder.historyItem2.setVisibility(position * 3 + 1 < size ? View.VISIBLE : View.INVISIBLE);
		mHolder.historyItem3.setVisibility(position * 3 + 2 < size ? View.VISIBLE : View.INVISIBLE);
		if (position * 3 + 1 < size) {
			mHolder.historyItem2.setData(historyList.get(position * 3 + 1),
					mDownLoadView, Historycityid, historycityname);
		}
		if (position * 3 + 2 < size) {
			mHolder.historyItem3.setData(historyList.get(position * 3 + 2),
					mDownLoadView, Historycityid, historycityname);
		}

		return convertView;
	}

	/**
	 * Holds the row's five child views so a recycled row skips the findViewById lookups.
	 */
	static public class ViewHolder {
		public ImageView historyTopImg;
		public ImageView historyBottomImg;
		public HistoryItemView historyItem1;
		public HistoryItemView historyItem2;
		public HistoryItemView historyItem3;
	}
}
