package com.artifex.mupdfdemo.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {

	/**
	 * Parses text saved from a server reply. Text that is not a JSON object gives null.
	 */
	public static JSONObject stringToJson(String text) {
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
