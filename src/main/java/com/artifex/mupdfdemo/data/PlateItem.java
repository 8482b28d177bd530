/*
 * Reads the version, json and thumbnail strings and the newsData array from one JSON object.
 * optJSONArray leaves newsData null when the key is missing or not an array.
 */
package com.artifex.mupdfdemo.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlateItem  {

    public String version;
    public String json;
    public String thumbnail;
    public JSONArray newsData;

    public PlateItem(JSONObject obj) throws JSONException {
        version = obj.optString("version");
        json = obj.optString("json");
        thumbnail = obj.optString("thumbnail");
        newsData = obj.optJSONArray("newsData");
    }
}
