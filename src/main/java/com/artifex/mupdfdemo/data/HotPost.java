/*
 * Holds a point and an article value read from one JSON object.
 */
package com.artifex.mupdfdemo.data;

import org.json.JSONException;
import org.json.JSONObject;

public class HotPost {

	public double x,y;
	public String article;

	public HotPost(JSONObject obj) throws JSONException {
		// A missing or non-numeric x or y makes parseDouble throw NumberFormatException.
		x = Double.parseDouble(obj.optString("x"));
		y = Double.parseDouble(obj.optString("y"));
		article = obj.optString("article");
	}

}
