package com.artifex.mupdfdemo.logic;

import com.artifex.mupdfdemo.utils.RestClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NetJson {

	/**
	 * GETs the url and parses the whole body as one JSON object, returned as it is.
	 */
	public static JSONObject getJson(String url) throws JSONException, IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = connection.getInputStream();
			return new JSONObject(RestClient.convertStreamToString(in));
		} finally {
			connection.disconnect();
		}
	}
}
