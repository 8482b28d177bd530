/*
 * Holds one city's id and display name as two plain text fields, set and read through accessors.
 */
package com.artifex.mupdfdemo.data;

public class CityData {

	private String cityid;
	private String cityname;

	public String getCityid() {
		return cityid;
	}

	public void setCityid(String cityid) {
		this.cityid = cityid;
	}

	public String getCityname() {
		return cityname;
	}

	public void setCityname(String cityname) {
		this.cityname = cityname;
	}
}
