package com.artifex.mupdfdemo.task;

import android.content.Context;
import android.os.Handler;

import com.alrarex.mupdfdemo.view.DownItemView;
import com.artifex.mupdfdemo.MuPDFActivity;
import com.artifex.mupdfdemo.data.DownTaskItem;
import com.artifex.mupdfdemo.db.DatabaseService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads one task's archive into its catalog on a thread of its own, resuming after the bytes
 * already on disk, then unpacks it there. The row hears of it only through the handler, with
 * DownItemView's message codes.
 */
public class TaskController implements Runnable {

	private final DownTaskItem task;
	private final DatabaseService mDatabaseService;
	private Handler handler;
	private Thread thread;
	private boolean running;

	public TaskController(Context context, DownTaskItem task) {
		this.task = task;
		this.mDatabaseService = new DatabaseService(context);
	}

	public void setViewHandler(Handler handler) {
		this.handler = handler;
	}

	synchronized void start() {
		running = true;
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
		handler.sendEmptyMessage(DownItemView.STARTED);
	}

	synchronized void pause() {
		stop();
		handler.sendEmptyMessage(DownItemView.PAUSED);
	}

	private synchronized boolean isRunning() {
		return running;
	}

	/** Ends the download after the block being written, without a message. */
	synchronized void stop() {
		running = false;
	}

	@Override
	public void run() {
		try {
			if (download()) {
				unpack(new File(task.getCatalog(), task.getFileName()));
				task.setStatus(DownTaskItem.FINISHED);
				mDatabaseService.updateDownTask(task);
				handler.sendEmptyMessage(DownItemView.DOWNLOAD_SUCCESS);
				handler.sendEmptyMessage(DownItemView.FINISH);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A download that was paused or stopped has answered already.
			if (isRunning()) {
				handler.sendEmptyMessage(DownItemView.ERROR);
			}
		} finally {
			synchronized (this) {
				if (thread == Thread.currentThread()) {
					thread = null;
				}
			}
		}
	}

	/** False when stopped before the whole archive is on disk. */
	private boolean download() throws IOException {
		File dir = new File(task.getCatalog());
		dir.mkdirs();
		File file = new File(dir, task.getFileName());
		long done = file.length();
		HttpURLConnection connection = (HttpURLConnection) new URL(task.getUrl()).openConnection();
		try {
			if (done > 0) {
				connection.setRequestProperty("Range", "bytes=" + done + "-");
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				done = 0; // the whole file comes again
			}
			InputStream in = connection.getInputStream();
			task.setTotalSize(done + connection.getContentLength());
			task.setFinishedSize(done);
			mDatabaseService.updateDownTask(task);
			OutputStream out = new FileOutputStream(file, done > 0);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					task.setFinishedSize(task.getFinishedSize() + len);
					handler.sendEmptyMessage(DownItemView.PROGRESS_CHANGE);
					synchronized (this) {
						if (!running) {
							thread = null;
							return false;
						}
					}
				}
			} finally {
				out.close();
			}
			return true;
		} finally {
			connection.disconnect();
		}
	}

	/** Unpacks the archive beside itself, then deletes it. */
	private void unpack(File zip) throws IOException {
		File dir = zip.getParentFile();
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(dir, entry.getName());
				// Names come from the server and must stay inside the folder.
				if (!MuPDFActivity.isInsideDirectory(dir, file)) {
					throw new IOException("Invalid entry: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
		zip.delete();
	}
}
