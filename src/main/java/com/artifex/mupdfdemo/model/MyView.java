/*
 * Caches the four child views of one grid cell, kept as its view tag.
 */
package com.artifex.mupdfdemo.model;

import android.widget.ImageView;
import android.widget.TextView;

class MyView {
	ImageView xiazai;
	ImageView imageView;
	TextView textView;
	TextView datatext;
	
}
