package com.artifex.mupdfdemo;

import android.app.Activity;

/**
 * Stand-in for MuPDF's reader view: a ReaderView made for an activity.
 */
public class MuPDFReaderView extends ReaderView {

	public MuPDFReaderView(Activity activity) {
		super(activity);
	}
}
