/*
 * Serializable record of one history entry read from JSON. optString fills each of the five fields
 * and gives an empty string for a missing key.
 */
package com.artifex.mupdfdemo.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryItem implements Serializable {
    private static final long serialVersionUID = 1L;
    public String pid,issue,cityid,title,cover;

    public HistoryItem(JSONObject obj) throws JSONException
    {
        pid = obj.optString("pid");
        issue = obj.optString("issue");
        cover = obj.optString("cover");
        cityid = obj.optString("cityid");
        title = obj.optString("title");
        System.out.println(cityid + "cityid");
    }



}
