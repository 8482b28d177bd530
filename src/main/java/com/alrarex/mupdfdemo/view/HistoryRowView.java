/*
 * Builds one row of history cells over a supplied background. Each HistoryItem in the list becomes
 * a HistoryItemView, appended in list order.
 */
package com.alrarex.mupdfdemo.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import com.artifex.chenhong.R;
import com.artifex.mupdfdemo.data.HistoryItem;

import java.util.ArrayList;
import java.util.List;

public class HistoryRowView extends LinearLayout {

    private LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    private List<HistoryItem> mHistoryList;
    private ArrayList<HistoryItemView> historyViews;
    private Context mContext;
    private LinearLayout historyRowll;

    public HistoryRowView(Context context, List<HistoryItem> mHistoryList,Drawable HistoryRowBg) {
        super(context);
        
        View.inflate(context, R.layout.down_row, this);
        this.mContext = context;
        this.mHistoryList = mHistoryList;
        this.historyRowll = (LinearLayout) findViewById(R.id.history_row_ll);
        this.historyRowll.setBackgroundDrawable(HistoryRowBg);
        addHistoryItem();
    }

    /**
     * Every call creates and binds a new cell for each list entry and appends it after the row's
     * current children. historyViews is rebuilt so that it holds only the cells made by the latest
     * call.
     */
    public void addHistoryItem() {
        historyViews = new ArrayList<HistoryItemView>();

        for (int i = 0; i < mHistoryList.size(); i++) {
            HistoryItemView mHistoryItemView = new HistoryItemView(mContext);
            // Each cell is bound with no DownloadView and with a fixed city id and city name.
            mHistoryItemView.setData(mHistoryList.get(i),null,"1106","潍坊版");
            historyRowll.addView(mHistoryItemView, historyRowll.getChildCount(), layoutParams);
            historyViews.add(mHistoryItemView);
        }
    }
}
