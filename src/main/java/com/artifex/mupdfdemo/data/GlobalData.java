/*
 * Holds process-wide static state behind plain getters and setters: an id, read and network flags,
 * a news directory, web addresses and a list, and screen measurements. No method synchronizes and
 * nothing is saved. Values last only while the process lives, and a reader sees whatever was last
 * set, or the Java defaults false, 0 and null.
 */
package com.artifex.mupdfdemo.data;

import java.util.ArrayList;

public class GlobalData {

	private static boolean isDown;
	private static String id;
	private static boolean isChangeDown;
	private static boolean isNet;

	private static String newsDir;
	private static String webUrl;
	private static ArrayList<WebItem> webList;
	private static int width;
	private static int height;
	private static int statusBarHeight;
	private static int titleBarHeight;
	private static String jmdUrl;

	public static String getId() {
		return id;
	}

	public static void setId( String id) {
		GlobalData.id = id;
	}


	/**
	 * Returns the flag written by setReadState; the two names differ but share isDown.
	 */
	public static boolean isExistByDown() {
		return isDown;
	}

	public static void setReadState(boolean d) {
		isDown = d;
	}
	
	public static void setNetState(boolean n){
		isNet = n;
	}
	public static boolean getNetState(){
		return isNet;
	}
	
	public static void setNewsDir(String dir) {
		newsDir = dir;
	}

	public static String getNewsDir() {
		return newsDir;
	}

	public static void setWebUrl( String url){
		webUrl = url;
	}
	public static String getWebUrl(){
		return webUrl;
	}
	/**
	 * This stores the caller's list itself, so later changes to that list show through getWebList.
	 */
	public static void setWebList( ArrayList<WebItem> list){
		webList = list;
	}

	public static ArrayList<WebItem> getWebList(){
		return webList;
	}

	public static void setWidth( int w){
		width = w;
	}
	public static int getWidth(){
		return width;
	}

	public static void setHeight( int h){
		height = h;
	}
	public static int getHeight(){
		return height;
	}

	public static void setStatusBarHeight(int h){
		statusBarHeight = h;
	}
	public static int getStatusBarHeight(){
		return statusBarHeight;
	}
	public static void setTitleBarHeight(int h){
		titleBarHeight = h;
	}
	public static int getTitleBarHeight(){
		return titleBarHeight;
	}
	public static void setJmdUrl(String tvUrl) {
		jmdUrl = tvUrl;
	}

	public static String getJmdUrl(){
		return jmdUrl;
	}

}
