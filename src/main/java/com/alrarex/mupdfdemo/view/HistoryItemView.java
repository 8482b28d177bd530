/*
 * Shows one past issue as a list cell with a cover, title and issue label, a read action and a
 * download action. setData binds the item, checks the download_task table through syncDown, then
 * fills the views in showData. The cover image is loaded only after two things have happened in
 * either order: the cover has been measured and the data has been bound; the isSize, isData and
 * isImgageShow flags make sure it loads once. Tapping the cover or the read button finds or
 * fetches the issue's PDF and opens it in MuPDFActivity. The download button records a zip
 * download task and hands it to the DownloadView.
 */
package com.alrarex.mupdfdemo.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.chenhong.BaseActivity;
import com.artifex.chenhong.R;
import com.artifex.mupdfdemo.MuPDFActivity;
import com.artifex.mupdfdemo.data.DownTaskItem;
import com.artifex.mupdfdemo.data.GlobalData;
import com.artifex.mupdfdemo.data.HistoryItem;
import com.artifex.mupdfdemo.db.DatabaseService;
import com.artifex.mupdfdemo.logic.NetConstants;
import com.artifex.mupdfdemo.task.TaskUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HistoryItemView extends LinearLayout  {

	private HistoryItem historyItem;
	private DelayImageView cover;
	private TextView title;
	private TextView issue;
	private ImageButton readImgbtn;
	private ImageButton downImgbtn;
	private Context mContext;
	private String Historycityid;
	private String Historycityname;
	private DownloadView mDownLoadView;
	private DatabaseService mDatabaseService;
	private File imgFile;
	/**
	 * Set by syncDown when a download_task record exists for this pid and city; it picks the cover
	 * source and the button's visibility.
	 */
	private boolean isDown = false;
	/**
	 * isData and isSize are the two halves of the cover-loading handshake, and isImgageShow stops
	 * a second load once either side has started one.
	 */
	private boolean isData = false;
	private boolean isSize = false;
	private boolean isImgageShow = false;
	private String urlString = null;
	/**
	 * Folder for PDFs fetched directly when an issue is tapped without a download record.
	 */
	private String fielurl = "/mnt/sdcard/pdf";
	/**
	 * Folder where recorded downloads are expected, laid out as cityname/pid/pid.pdf.
	 */
	private String pdfurl = "/mnt/sdcard/chxx/download/";
	/**
	 * Set inside the click handlers and passed as the reader intent's data; if the lookup throws
	 * before assignment, it keeps its earlier value.
	 */
	private Uri uri;


	public HistoryItemView(Context context) {
		super(context);
		mContext = context;
	}

	public HistoryItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	/**
	 * Must run before any tap, since the click handlers read the item, city and database service
	 * that it stores. The flags are reset so that a cell bound again reloads its cover.
	 */
	public void setData(HistoryItem historyItem, DownloadView mDownLoadView,String cityid,
			String cityname) {
		this.historyItem = historyItem;
		isData = false;
		isSize = false;
		isImgageShow = false;
		this.mDownLoadView = mDownLoadView;
		this.Historycityid = cityid;
		this.Historycityname = cityname;
		// A recycled cell keeps the views of its first binding.
		if (getChildCount() == 0) {
			LayoutInflater vi = LayoutInflater.from(mContext);
			vi.inflate(R.layout.history_item, this, true);
		}
		mDatabaseService = new DatabaseService(mContext);
		cover = (DelayImageView) findViewById(R.id.history_item_img);
		System.out.println("HistoryItemView================="+historyItem.cover);
		ViewTreeObserver vto2 = cover.getViewTreeObserver();
		// The cover can only be sized and loaded once its width has been measured
		vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				cover.getViewTreeObserver()
						.removeGlobalOnLayoutListener(this);
				int imgWidth = cover.getMeasuredWidth();

				cover.setBgResource(R.drawable.bujing);
				cover.setWidth(imgWidth, 0);
				isSize = true;
				// Whichever side finishes second loads the image: if showData already set isData,
				// the load happens here; otherwise showData does it.
				if (isData && isImgageShow == false) {
					isImgageShow = true;
					if (isDown) {
						// imgFile is set only when isDown is true, so this check is reached only
						// for recorded downloads; when there is no local first-page thumbnail, the
						// remote cover is used instead.
						if (imgFile.exists()) {
							cover.loadImage(mContext.getApplicationContext(),
									historyItem.pid + "/page/thumbnail", "page_01.jpg", true);
						} else {
							cover.loadImage(mContext.getApplicationContext(),
									null, historyItem.cover, false);
						}
					} else {
						cover.loadImage(mContext.getApplicationContext(), null,
								historyItem.cover, false);
					}
				}
			}
		});
		title = (TextView) findViewById(R.id.history_item_title);
		issue = (TextView) findViewById(R.id.history_item_issue);
		readImgbtn = (ImageButton) findViewById(R.id.history_item_read);
		downImgbtn = (ImageButton) findViewById(R.id.history_item_down);
		// Order matters: showData reads the isDown value that syncDown sets in order to build
		// imgFile.
		syncDown();
		showData();
	}

	private void syncDown() {
		if (mDatabaseService.isExitByID1(historyItem.pid, Historycityid,
				"download_task")) {
			isDown = true;
			downImgbtn.setVisibility(View.INVISIBLE);
		} else {
			isDown = false;
			downImgbtn.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * 显示数据
	 */
	private void showData() {
		title.setText(historyItem.title);
		issue.setText(historyItem.issue);
		if (isDown) {
			// Thumbnail of the first page, under the pid folder in the download root.
			imgFile = new File(BaseActivity.DOWNLOAD_ROOT_CATALOG, historyItem.pid
					+ "/page/thumbnail/page_01.jpg");
		}
		isData = true;
		if (isSize && isImgageShow == false) {
			isImgageShow = true;
			if (isDown) {
				if (imgFile.exists()) {
					cover.loadImage(mContext.getApplicationContext(),
							historyItem.pid + "/page/thumbnail", "page_01.jpg", true);
				} else {
					cover.loadImage(mContext.getApplicationContext(), null,
							historyItem.cover, false);
				}
			} else {
				cover.loadImage(mContext.getApplicationContext(), null,
						historyItem.cover, false);
			}
		}

		cover.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				GlobalData.setId(historyItem.pid);
				// For example, city "C" and pid "P" give BASEURL + "C/P/P.pdf", and filename
				// becomes cityname + "/P.pdf".
				urlString = NetConstants.BASEURL + Historycityid + "/"
						+ historyItem.pid + "/" + historyItem.pid + ".pdf";
				System.out.println("urlString" + urlString);
				try {
					String filename = Historycityname
							+ "/"
							+ urlString.substring(urlString.lastIndexOf("/") + 1);
					File sdcardPath1 = new File(pdfurl + Historycityname + "/"
							+ historyItem.pid + "/" + historyItem.pid + ".pdf");
					// A download record means the issue is opened from the pdfurl tree without any
					// network access.
					if (mDatabaseService.isExitByID1(historyItem.pid,
							Historycityid, "download_task")) {
						uri = Uri.fromFile(sdcardPath1);
						System.out.println("相同");
					} else {
						File file1 = new File(fielurl + "/" + Historycityname);
						if (!file1.exists()) {
							file1.mkdirs();
						}
						File file = new File(fielurl + "/" + filename);
						// A file already fetched into fielurl is reused, so the network is used
						// only on the first tap.
						if (!file.exists()) {// 当前文件不存在就点击后创建
							// Opened only when the file has to be fetched.
							URL url = new URL(urlString);
							HttpURLConnection connection = (HttpURLConnection) url
									.openConnection();
							InputStream istream = connection.getInputStream();
							file.createNewFile();
							OutputStream output = new FileOutputStream(file);
							// Copies the response into the file in 1024-byte chunks until read
							// returns -1.
							byte buffer[] = new byte[1024];
							int len;
							try {
								while ((len = istream.read(buffer)) != -1) {
									output.write(buffer, 0, len);
								}
							} catch (IOException e) {
								// A part file would be taken for the whole issue next time.
								output.close();
								istream.close();
								file.delete();
								throw e;
							}
							File sdcardPath = new File(fielurl + "/"
									+ filename);
							uri = Uri.fromFile(sdcardPath);

							output.flush();
							output.close();
							istream.close();
						} else {
							File sdcardPath = new File(fielurl + "/"
									+ filename);
							uri = Uri.fromFile(sdcardPath);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The reader receives the city and pid extras under these exact key names,
				// including "postioin".
				Intent readIntent = new Intent(mContext, MuPDFActivity.class);
				readIntent.putExtra("postioin", "0");
				readIntent.putExtra("cityid", Historycityid);
				readIntent.putExtra("pid", historyItem.pid);
				readIntent.putExtra("cityname", Historycityname);
				readIntent.setAction("android.intent.action.VIEW");
				readIntent
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				readIntent.setData(uri);
				mContext.startActivity(readIntent);

				((Activity) mContext).overridePendingTransition(R.anim.push_right_in,
						R.anim.push_left_out);

			}
		});
		// Finds or fetches the PDF exactly as the cover tap does, then starts the same reader.
		readImgbtn.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				GlobalData.setId(historyItem.pid);
				urlString = NetConstants.BASEURL + Historycityid + "/"
						+ historyItem.pid + "/" + historyItem.pid + ".pdf";
				
				try {
					String filename = Historycityname
							+ "/"
							+ urlString.substring(urlString.lastIndexOf("/") + 1);
					File sdcardPath1 = new File(pdfurl + Historycityname + "/"
							+ historyItem.pid + "/" + historyItem.pid + ".pdf");
					if (mDatabaseService.isExitByID1(historyItem.pid,
							Historycityid, "download_task")) {
						uri = Uri.fromFile(sdcardPath1);
						System.out.println("相同");
					} else {
						File file1 = new File(fielurl + "/" + Historycityname);
						if (!file1.exists()) {
							file1.mkdirs();
						}
						File file = new File(fielurl + "/" + filename);
						if (!file.exists()) {// 当前文件不存在就点击后创建
							// Opened only when the file has to be fetched.
							URL url = new URL(urlString);
							HttpURLConnection connection = (HttpURLConnection) url
									.openConnection();
							InputStream istream = connection.getInputStream();
							file.createNewFile();
							OutputStream output = new FileOutputStream(file);
							byte buffer[] = new byte[1024];
							int len;
							try {
								while ((len = istream.read(buffer)) != -1) {
									output.write(buffer, 0, len);
								}
							} catch (IOException e) {
								// A part file would be taken for the whole issue next time.
								output.close();
								istream.close();
								file.delete();
								throw e;
							}
							File sdcardPath = new File(fielurl + "/"
									+ filename);
							uri = Uri.fromFile(sdcardPath);

							output.flush();
							output.close();
							istream.close();
						} else {
							File sdcardPath = new File(fielurl + "/"
									+ filename);
							uri = Uri.fromFile(sdcardPath);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Intent readIntent = new Intent(mContext, MuPDFActivity.class);
				readIntent.putExtra("postioin", "0");
				readIntent.putExtra("cityid", Historycityid);
				readIntent.putExtra("pid", historyItem.pid);
				readIntent.putExtra("cityname", Historycityname);
				readIntent.setAction("android.intent.action.VIEW");
				readIntent.setData(uri);
				mContext.startActivity(readIntent);
				((Activity) mContext).overridePendingTransition(R.anim.push_right_in,
						R.anim.push_left_out);
			}
		});
		downImgbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DownTaskItem item=new DownTaskItem();
				
				// For example, city "C" and pid "P" give BASEURL + "C/P.zip"; the same URL serves
				// as both the task's name and its URL.
				String url=NetConstants.BASEURL+Historycityid+ "/" + historyItem.pid
                		+ ".zip";
				item.setId(historyItem.pid);
				item.setCityid(Historycityid);
				item.setIssueDate(historyItem.issue);
				item.setTitle(historyItem.title);
				item.setName(url);
				item.setUrl(url);
				item.setCityname(Historycityname);
				item.setCoverUrl(historyItem.cover);
				item.setState(DownTaskItem.PLAY);
				// TaskUtils derives the target folder from the pid and city name, and the
				// in-progress file name from the URL.
				item.setCatalog(TaskUtils.getDownloadCatalog(item.getId(), item.getCityname()));
				item.setFileName(TaskUtils.getDownloadingFileName(item.getUrl()));
				Toast.makeText(
						mContext,
						historyItem.issue
								+ mContext.getString(R.string.add_download),
						Toast.LENGTH_SHORT).show();
				// Once stored, the record makes isExitByID1 true, so later binds hide this button
				// and taps look for the PDF under pdfurl.
				mDatabaseService.addDownloadTask(item);
				downImgbtn.setVisibility(View.INVISIBLE);
				mDownLoadView.addDownView(item);
			}
		});

	}

	
}
