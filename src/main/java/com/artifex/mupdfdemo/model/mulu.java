/*
 * Holds the single image view of one row, kept as its view tag.
 */
package com.artifex.mupdfdemo.model;

import android.widget.ImageView;

class mulu {
	ImageView imageView;
}
