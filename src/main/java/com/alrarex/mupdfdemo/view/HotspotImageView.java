/*
 * Shows a page picture in a DelayImageView at child index 0 and overlays tappable marker images at
 * spots given in a JSON payload. The picture loads only once both halves are in: the size from
 * setBackgroundImage and the data from showHotView. Whichever call comes second starts the load,
 * and isImgageShow keeps it to a single load. Markers are built on the first showAllHotspot and
 * toggled on later calls. Touch interception only reports horizontal drag distance to a listener.
 */
package com.alrarex.mupdfdemo.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.artifex.chenhong.R;
import com.artifex.mupdfdemo.data.GlobalData;
import com.artifex.mupdfdemo.data.HotPost;
import com.artifex.mupdfdemo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotspotImageView extends FrameLayout{
	
	private Context mContext;
	/**
	 * Set once the image size is known; together with isData it gates the picture load.
	 */
	private boolean isSize = false;
	private boolean isData = false;
	/**
	 * Guards the picture so it loads at most once until initImgState resets it.
	 */
	private boolean isImgageShow = false;
	private ArrayList<HotPost> hotspots = new ArrayList<HotPost>();
	/**
	 * Markers are created once; later toggles only change their visibility.
	 */
	private boolean hasInstallHotspot = false;
	private boolean hasDisplayed = false;
	private JSONArray hotspotData;
	private OnHotClickListener mOnHotClickListener;
	private Drawable readTag;
	private DelayImageView delayImageView;
	private boolean ishavingData = false;
	private String picturePhoneUrl;
	private OnMoveChangeListener mOnMoveChangeListener;
	private float stratX;
	private float stopX;
	private String downloadImgurl;
	
	/**
	 * this(context, null) already runs initData. The second call finds delayImageView built and
	 * takes the hide branch.
	 */
	public HotspotImageView(Context context) {
		this(context,null);
		this.mContext = context;
		initData();
		
	}
    
	public HotspotImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		initData();
	}
	
	public void initData() {
		ishavingData = false;
		hasInstallHotspot = false;
		hasDisplayed = false;
		showDelayImageView();
	}
	//重置标记位
	public void initImgState () {
		// hotspots and hotspotViews start empty and are replaced in showHotView.
		isData = false;
		// Marks the size as already known, so the next showHotView loads the picture at once.
		isSize = true;
		isImgageShow = false;
		hotspots.clear();
		hotspotViews.clear();
	}
	
	//创建并显示图片
	private void showDelayImageView() {
		// The picture view is added once at index 0, so markers added at higher indices draw above
		// it.
		if (delayImageView == null) {
			delayImageView = new DelayImageView(getContext());
			delayImageView.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			delayImageView.setLongClickable(true);
			delayImageView.setFocusable(true);
			addView(delayImageView, 0);
		} else {
			hideHotspot();
			delayImageView.hintPicture();
		}
	}

	public void showHotView(JSONObject result) {
		if(result != null){
			readTag = getResources().getDrawable(R.drawable.plate_read);
			// Each payload starts a fresh marker list.
			hotspotViews = new ArrayList<ImageView>();	
			try {
				JSONObject root = result.getJSONObject("root");
				picturePhoneUrl = root.optString("picturePhoneUrl");
				isData = true;
				// Downloaded content is loaded by file name from GlobalData.getId() + "/page"
				// instead of by full URL.
				if (GlobalData.isExistByDown()) { 
					if (Utils.isEmpty(picturePhoneUrl)) {
						downloadImgurl = null;
					}
					// For "a/b/p1.jpg", start is 4, so the file name becomes "p1.jpg".
					int start = picturePhoneUrl.lastIndexOf("/")+1;
					int end = picturePhoneUrl.length();
					downloadImgurl = picturePhoneUrl.substring(start, end);
					if (isSize && !isImgageShow) {
						isImgageShow = true;
						delayImageView.loadImage(mContext.getApplicationContext(), GlobalData.getId()+"/page", downloadImgurl,
								true);
					}
				} else {
					if (isSize && !isImgageShow) {
						isImgageShow = true;
						delayImageView.loadImage(mContext.getApplicationContext(), null, picturePhoneUrl,
								false);
					}
				}
				// If "hotspotData" is absent, optJSONArray returns null and length() throws. The
				// catch below then leaves ishavingData false, so showAllHotspot does nothing.
				hotspotData = root.optJSONArray("hotspotData");
				hotspots = new ArrayList<HotPost>();
				if(hotspotData.length()>0){
					for (int i = 0; i < hotspotData.length(); i++) {
						HotPost mHotPost = new HotPost(hotspotData.getJSONObject(i));
						hotspots.add(mHotPost);
					}
				}
				// Reached only when the whole payload parsed, which enables the marker button.
				ishavingData = true;
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
	}
	
	/**
	 * The size arrives here; if the data came first, this call starts the load using the URL that
	 * showHotView saved.
	 */
	public void setBackgroundImage(Drawable drawable, int w, int h) {
		delayImageView.setBackgroundHotImage(drawable, w, h);
		isSize = true;
		if (isData && !isImgageShow) {
			isImgageShow = true;
			if (GlobalData.isExistByDown()) {
				delayImageView.loadImage(mContext.getApplicationContext(), GlobalData.getId()+"/page", downloadImgurl,
						true);
			} else {
				delayImageView.loadImage(mContext.getApplicationContext(), null, picturePhoneUrl,
						false);
			}
		}
	}
	
	
	/*****************************************安装热点图*********************************************/
	//按钮的点击事件
	public  void  showAllHotspot(){
		// Until a payload has parsed, the button does nothing. After that, each call flips the
		// markers between shown and hidden.
		if (ishavingData) {
			if (!hasInstallHotspot) {
				installAllHotspot();
				hasInstallHotspot=true;
			}
			if (!hasDisplayed) {
				diaplayHotspot();
				hasDisplayed=true;
			}else{
				hideHotspot();
				hasDisplayed=false;
			}
		}
	}
 
	public void diaplayHotspot(){
		if (hotspotViews !=null) {
			for(int i=0;i<hotspotViews.size();i++){
				ImageView hotspotView=hotspotViews.get(i);
				hotspotView.setFocusable(true);
				if (hotspotView.getVisibility() != View.VISIBLE) {
					hotspotView.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	public void hideHotspot(){
		if(hotspotViews != null){
			for(int i=0;i<hotspotViews.size();i++){
				ImageView hotspotView=hotspotViews.get(i);
				if (hotspotView.getVisibility() == View.VISIBLE) {
					// INVISIBLE keeps each marker's layout place, so showing it again needs no
					// re-layout.
					hotspotView.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	
	//热点控件数组
	private List<ImageView> hotspotViews = new ArrayList<ImageView>();
	
	//安装热点
	private void installAllHotspot(){
		if (hotspots!= null) {
			for(int i=0;i<hotspots.size();i++){
				// Children are inserted from index 1, keeping the picture at index 0 beneath them.
				installHotspot(hotspots.get(i),i+1);
			}
		}
	}
	
	/*
	 * 安装热点
	 * index：热点控件在当前界面的序号
	 */
	private void installHotspot(final HotPost hotspot,int index){
		if (hotspot != null) {
			ImageView hotssotView=new ImageView(getContext());
			hotssotView.setImageResource(R.drawable.plate_read);
			hotssotView.setAlpha(255);
			hotssotView.setVisibility(View.INVISIBLE);
			//将热点添加到数组
			hotspotViews.add(hotssotView);
			//点击事件
			hotssotView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String articleUrl=hotspot.article;
					if (mOnHotClickListener!=null) {
						mOnHotClickListener.onClick(HotspotImageView.this, articleUrl);
					}
				}
			});
			FrameLayout.LayoutParams flp=new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			// Uses measured sizes, so the picture must already be laid out; otherwise the sizes
			// are 0 and markers sit off the top left.
			int bgwidth=delayImageView.getMeasuredWidth();
			int bgheight=delayImageView.getMeasuredHeight();
			
			int thumbwidth=readTag.getIntrinsicWidth();
			int thumbheight=readTag.getIntrinsicHeight();
			// The marker is centred on the spot: with width 800, x 0.25 and a 40-pixel marker, the
			// left margin is 200 − 20 = 180.
			flp.leftMargin=(int)(bgwidth*hotspot.x-thumbwidth/2);
			flp.topMargin=(int)(bgheight*hotspot.y-thumbheight/2);
			flp.gravity=Gravity.FILL;
			addView(hotssotView, index, flp);
		}
	}
	
	/*
	 ***************************************************************************************************
	 *点击热点控件的点击事件监听
	 */
	public void setOnHotClickListener(OnHotClickListener mHotClickeListener){
		mOnHotClickListener=mHotClickeListener;
	}
	/*
	 ***************************************************************************************************
	 *记录水平滑动距离并通知监听，不拦截触摸事件
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only down and up are read, so the reported distance spans the whole gesture.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			stratX = ev.getX();
			if (mOnMoveChangeListener!=null) {
				mOnMoveChangeListener.onStartTrackingTouch(HotspotImageView.this);
			}
			break;
		case MotionEvent.ACTION_UP:
			stopX = ev.getX();
			// Positive means the finger moved right: down at 300 and up at 120 gives −180.
			int moveToX=(int) (stopX-stratX);
			if (mOnMoveChangeListener!=null) {
				mOnMoveChangeListener.onStopTrackingTouch(HotspotImageView.this, moveToX);
			}
			break;
		default:
			break;
		}
		// Never intercepts, so the picture and markers still receive every touch.
		return false;
	}
	
	
	public static interface OnHotClickListener{
		public void onClick(HotspotImageView hotspotImageView,String articleUrl); 
	}
	
	public interface OnMoveChangeListener {
		void onStartTrackingTouch(HotspotImageView hotspotImageView);

		void onStopTrackingTouch(HotspotImageView hotspotImageView, int moveToX);
	}
	
	public void setOnMoveChangeListener(OnMoveChangeListener mOnMoveChangeListener) {
		this.mOnMoveChangeListener = mOnMoveChangeListener;
	}
	
	//销毁
	public void destory() {
		// Empties both lists only; marker views already added remain children of this layout.
		hotspots.clear();
		hotspotViews.clear();
	}
}
