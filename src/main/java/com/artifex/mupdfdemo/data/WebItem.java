/*
 * Pairs a version supplied by the caller with the title and vHtml strings read from one JSON
 * object.
 */
package com.artifex.mupdfdemo.data;

import org.json.JSONException;
import org.json.JSONObject;

public class WebItem {

	public String version;
	public String title;
	public String vHtml;

	public WebItem( String v, JSONObject obj) throws JSONException{
		version = v;
		title = obj.optString("title");
		vHtml = obj.optString("vHtml");
	}

}
