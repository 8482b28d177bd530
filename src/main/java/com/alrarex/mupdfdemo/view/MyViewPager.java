/*
 * A ViewPager whose swiping can be switched off through setTouchIntercept, letting child views
 * take every touch; swiping is on by default.
 */
package com.alrarex.mupdfdemo.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager {
	
	private Context context;
	private boolean willIntercept=true;

	public MyViewPager(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent arg0) {
		// When off, touches are never taken from children.
		return willIntercept?super.onInterceptTouchEvent(arg0):false;
	}
	
	public void setTouchIntercept(boolean willIntercept){
		this.willIntercept=willIntercept;
	}

}
