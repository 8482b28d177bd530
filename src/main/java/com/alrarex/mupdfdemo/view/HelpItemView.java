/*
 * Shows one help page image. When finish is true, it also shows a read button that opens
 * MainActivity, finishes the hosting activity and plays a slide transition. Otherwise the button
 * is hidden and disabled.
 */
package com.alrarex.mupdfdemo.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.artifex.chenhong.MainActivity;
import com.artifex.chenhong.R;

public class HelpItemView extends LinearLayout {
	private Context mContext;
	public HelpItemView(Context context,Drawable value,boolean finish) {
		super(context);
		mContext = context;
		LayoutInflater.from(mContext).inflate(R.layout.help_item, this, true);
		ImageView img = (ImageView) findViewById(R.id.help_item_img);
		ImageView read = (ImageView) findViewById(R.id.help_item_read);
		
		// The given drawable becomes the page's background rather than its image content.
		img.setBackgroundDrawable(value);
		
		if(finish){
			read.setVisibility(View.VISIBLE);
			read.setEnabled(true);
			read.setImageResource(R.drawable.bg);
			read.setOnClickListener(new OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(View arg0) {
					// mContext must be an Activity, since it is cast to finish it and set the
					// transition.
					Intent intent = new Intent(mContext,MainActivity.class);
					mContext.startActivity(intent);
					((Activity)mContext).finish();
					((Activity) mContext).overridePendingTransition(R.anim.push_right_in,
							R.anim.push_left_out);
				}
			});
		}else{
			read.setVisibility(View.GONE);
			read.setEnabled(false);
		}
	}

}
