package com.artifex.mupdfdemo;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Stand-in for MuPDF's page view, which lays out, zooms and flings rendered pages. This one shows
 * the adapter's first page at scale 1.0 and never zooms.
 */
public class ReaderView extends FrameLayout {

	private float mScale = 1.0f;

	public ReaderView(Context context) {
		super(context);
	}

	public void setAdapter(Adapter adapter) {
		removeAllViews();
		if (adapter.getCount() > 0) {
			addView(adapter.getView(0, null, this));
			onMoveToChild(0);
		}
	}

	/** Called when the page at index i comes into view. */
	public void onMoveToChild(int i) {
	}

	/** Takes the page's touches, as the real view does to scroll and zoom the page. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	public float getmScale() {
		return mScale;
	}
}
