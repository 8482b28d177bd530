package com.artifex.mupdfdemo.wheelview;

/**
 * Part of the wheel widget's replacement (see WheelView): told when the current item changes.
 */
public interface OnWheelChangedListener {

	void onChanged(WheelView wheel, int oldValue, int newValue);
}
