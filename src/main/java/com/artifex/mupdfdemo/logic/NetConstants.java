/*
 * Builds every server endpoint for the app's JSON requests by appending a fixed file name to
 * BASEURL. The fields are static but not final, so each derived address is computed once when the
 * class initialises; reassigning BASEURL later changes only BASEURL itself and the zip addresses
 * built from it elsewhere.
 */
package com.artifex.mupdfdemo.logic;

public class NetConstants {

	// 基础地址
	public static String BASEURL = "http://epaper.example/wireless/aphone/";

	// 请求手机版本更新json
	public static String VERSION = BASEURL + "version.json";

	// 请求首页更新
	public static String HOMEUPDATE = BASEURL + "home_update.json";

	// 请求首页信息
	public static String HOME = BASEURL + "home.json";
	
	// 请求往期更新
	public static String HISTORYUPDATE = BASEURL + "history_update.json";
	
	// 请求往期信息
	public static String HISTORY = BASEURL + "history.json";

	// 请求城市更新
	public static String CITYUPDATE = BASEURL + "cityList_update.json";

	// 请求城市信息
	public static String CITY = BASEURL + "cityList.json";
	
	// 请求数据信息
	public static String DATA = BASEURL + "data.json";
	
	// 请求数据更新信息
	public static String DATAUPDATA = BASEURL + "data_update.json";
	
	// 请求广告信息
	public static String AD = BASEURL + "ad.json";
	
	// 请求广告更新信息
	public static String ADUPDATE = BASEURL + "ad_update.json";
	
}
