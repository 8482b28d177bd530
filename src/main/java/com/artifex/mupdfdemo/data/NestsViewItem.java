/*
 * Serializable record of five strings read from JSON with optString, so a missing key yields an
 * empty string.
 */
package com.artifex.mupdfdemo.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NestsViewItem implements Serializable {
    private static final long serialVersionUID = 1L;
    public String pid,issue,cityid,title,cover;

    public NestsViewItem(JSONObject obj) throws JSONException
    {
        pid = obj.optString("pid");
        issue = obj.optString("issue");
        cover = obj.optString("cover");
        cityid = obj.optString("cityid");
        title = obj.optString("title");

    }



}
