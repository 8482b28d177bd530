/*
 * Carries one download task between the database, the download thread and its row. Queueing code
 * fills it through the setters. TaskController then sets totalSize, finishedSize and status as it
 * downloads and stores the item again through DatabaseService. The two timestamps are fixed when
 * the object is built, and no method here changes them.
 */
package com.artifex.mupdfdemo.data;

/**
 * One queued issue download, as stored in the download_task table. state is what the user last
 * asked for (PLAY or PAUSE); status becomes FINISHED once the issue is downloaded and unpacked.
 */
public class DownTaskItem {

	/**
	 * PLAY and PAUSE are values of state, while FINISHED is a value of status. FINISHED therefore
	 * shares the number 1 with PLAY without the two clashing. A new item holds 0 in both fields
	 * until they are set.
	 */
	public static final int PLAY = 1;
	public static final int PAUSE = 2;
	public static final int FINISHED = 1;

	private String id;
	private String cityid;
	private String cityname;
	private String url;
	private String name;
	private String title;
	private int status;
	private int state;
	private String coverUrl;
	private String issueDate;
	/**
	 * When a download starts, totalSize becomes the bytes already on disk plus the reply's content
	 * length, and finishedSize starts at those kept bytes. finishedSize then grows by each block
	 * written: 500 kept plus 500 sent gives 500 of 1000.
	 */
	private long totalSize;
	private long finishedSize;
	/**
	 * catalog is the folder the archive is downloaded and unpacked into: DOWNLOAD_ROOT_CATALOG +
	 * cityname + "/" + id. fileName is the url's last part, for example 20261214.zip for a url
	 * ending in /1101/20261214.zip.
	 */
	private String catalog;
	private String fileName;
	/**
	 * Set when the object is constructed, as System.currentTimeMillis() written in decimal.
	 * alterTime starts equal to it.
	 */
	private String createTime = String.valueOf(System.currentTimeMillis());
	private String alterTime = createTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public String getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(String issueDate) {
		this.issueDate = issueDate;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public long getFinishedSize() {
		return finishedSize;
	}

	public void setFinishedSize(long finishedSize) {
		this.finishedSize = finishedSize;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getAlterTime() {
		return alterTime;
	}
}
