package com.alrarex.mupdfdemo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The download row's bar: a plain horizontal progress bar from 0 to 100.
 */
public class StaticProgressBar extends ProgressBar {

	public StaticProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}
}
