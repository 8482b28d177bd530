/*
 * Drives MainActivity's Downloads tab under Robolectric. The tests check that queued tasks
 * download and unpack, come back from the database, pause, resume, fail, are deleted, and open the
 * reader. Most tests store tasks through DatabaseService and open the tab by clicking its icon.
 * They then wait for the download thread, or idle the main looper so handler messages reach the
 * rows, before checking views, stored records and files on disk.
 */
package com.alrarex.mupdfdemo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.artifex.chenhong.Fixture;
import com.artifex.chenhong.MainActivity;
import com.artifex.chenhong.R;
import com.artifex.mupdfdemo.MuPDFActivity;
import com.artifex.mupdfdemo.data.DownTaskItem;
import com.artifex.mupdfdemo.db.DatabaseService;
import com.artifex.mupdfdemo.task.TaskUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

	/**
	 * Archive urls are BASE + pid + ".zip". For pid 20261214 the file name becomes 20261214.zip
	 * and the catalog becomes /mnt/sdcard/CHXX/download/东城版/20261214.
	 */
	private static final String BASE = "http://epaper.example/wireless/aphone/1101/";

	@Rule
	public Fixture fixture = new Fixture();

	private final Context context = RuntimeEnvironment.getApplication();
	private final DatabaseService db = new DatabaseService(context);

	/** A task as a home or history cell queues it, for the first city. */
	private static DownTaskItem task(String pid, int state, int status) {
		DownTaskItem task = new DownTaskItem();
		task.setId(pid);
		task.setCityid("1101");
		task.setCityname("东城版");
		task.setTitle("东城晨报");
		task.setIssueDate(pid);
		task.setUrl(BASE + pid + ".zip");
		task.setName(task.getUrl());
		task.setCoverUrl(BASE + pid + "/1.png");
		task.setState(state);
		task.setStatus(status);
		// Catalog and file name come from the same TaskUtils helpers the download uses, so files
		// the test writes land where TaskController looks for them.
		task.setCatalog(TaskUtils.getDownloadCatalog(pid, "东城版"));
		task.setFileName(TaskUtils.getDownloadingFileName(task.getUrl()));
		return task;
	}

	private static LinearLayout downloadsTab(MainActivity activity) {
		activity.findViewById(R.id.down_item_iv).performClick();
		return (LinearLayout) activity.findViewById(R.id.down_ll);
	}

	/**
	 * A finished row shows the finished group and hides the unfinished one with GONE rather than
	 * INVISIBLE.
	 */
	private static boolean finished(View row) {
		return row.findViewById(R.id.down_item_finfish).getVisibility() == View.VISIBLE
				&& row.findViewById(R.id.down_item_no_finfish).getVisibility() == View.GONE;
	}

	/**
	 * Returns the first record in the order getAllDownloadData gives them.
	 */
	private DownTaskItem stored() {
		return db.getAllDownloadData().get(0);
	}

	/**
	 * Stores a FINISHED task with state PLAY and creates its folder holding an empty data.json,
	 * the file the unpacked-issue assertions look for.
	 */
	private void writeFinished(String pid) throws Exception {
		db.addDownloadTask(task(pid, DownTaskItem.PLAY, DownTaskItem.FINISHED));
		File catalog = new File(TaskUtils.getDownloadCatalog(pid, "东城版"));
		catalog.mkdirs();
		new FileOutputStream(new File(catalog, "data.json")).close();
	}

	@Test
	public void homeCellQueuesAnIssueThatDownloadsAndUnpacks() throws Exception {
		MainActivity activity = Fixture.launch();
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.no_download)));
		// The first grid cell's download button. Clicking it hides the button and stores the task
		// with state PLAY.
		View download = ((GridView) activity.findViewById(R.id.home_gridview)).getChildAt(0).findViewById(R.id.xiazai);
		download.performClick();
		assertEquals(View.GONE, download.getVisibility());
		assertEquals(DownTaskItem.PLAY, stored().getState());
		// The download ends before the Downloads tab is first shown.
		Fixture.waitUntil(() -> stored().getStatus() == DownTaskItem.FINISHED);
		// TaskController stores the FINISHED status before it sends DOWNLOAD_SUCCESS and FINISH,
		// so the wait can end before those messages are queued. The short sleep lets the download
		// thread send them before the looper is idled.
		Thread.sleep(100);
		ShadowLooper.idleMainLooper();

		View row = downloadsTab(activity).getChildAt(0);
		ShadowLooper.idleMainLooper();
		assertTrue(finished(row));
		File catalog = new File("/mnt/sdcard/CHXX/download/东城版/20261215");
		assertTrue(new File(catalog, "data.json").isFile());
		assertTrue(new File(catalog, "3.pdf").isFile());
		// unpack deletes the archive once all its entries are written, so only the unpacked files
		// remain in the catalog.
		assertFalse(new File(catalog, "20261215.zip").exists());
		assertEquals(DownTaskItem.FINISHED, stored().getStatus());
		assertEquals(activity.getString(R.string.down_finish),
				Fixture.text(row, R.id.down_item_progress_text));
	}

	@Test
	public void failedDownloadRemovesItsRow() {
		// Nothing clicks play in this test, so the failure comes from a download the tab runs for
		// this PLAY task by itself. The row and the record are both expected to go.
		db.addDownloadTask(task("19990101", DownTaskItem.PLAY, 0));
		LinearLayout rows = downloadsTab(Robolectric.buildActivity(MainActivity.class).setup().get());
		Fixture.waitUntil(() -> rows.getChildCount() == 0);
		assertTrue(db.getAllDownloadData().isEmpty());
	}

	@Test
	public void playButtonPausesARunningDownload() throws Exception {
		db.addDownloadTask(task("20261214", DownTaskItem.PLAY, 0));
		fixture.stopShort(true);
		View row = downloadsTab(Robolectric.buildActivity(MainActivity.class).setup().get()).getChildAt(0);
		TextView progress = (TextView) row.findViewById(R.id.down_item_progress_text);
		// Waits until the row reads 10.0% before pausing, so the pause lands in the middle of a
		// download.
		Fixture.waitUntil(() -> progress.getText().toString().equals("10.0%"));
		ImageView play = (ImageView) row.findViewById(R.id.down_item_play);
		// On a running download, the play button pauses it.
		play.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(DownTaskItem.PAUSE, stored().getState());
		// The stored record keeps the bytes counted so far, and the icon turns back to the play
		// image.
		assertEquals(100, stored().getFinishedSize());
		assertSame(Fixture.art(R.drawable.download_play), play.getDrawable().getConstantState());
	}

	@Test
	public void downloadsTabRestoresStoredTasksAndPlayResumesAfterTheBytesOnDisk() throws Exception {
		byte[] zip = Fixture.fetch(BASE + "20261214.zip");
		// The half on disk names the first entry x.pdf: only a download that goes on after it
		// unpacks that name.
		byte[] half = Arrays.copyOf(zip, zip.length / 2);
		// Offset 30 is where the first entry's name begins in a ZIP local file header. This write
		// changes only the first letter of that name, and only in the half kept on disk.
		half[30] = 'x';
		DownTaskItem paused = task("20261214", DownTaskItem.PAUSE, 0);
		paused.setTotalSize(zip.length);
		new File(paused.getCatalog()).mkdirs();
		FileOutputStream out = new FileOutputStream(new File(paused.getCatalog(), paused.getFileName()));
		out.write(half);
		out.close();
		writeFinished("20261215");
		db.addDownloadTask(paused);

		LinearLayout rows = downloadsTab(Robolectric.buildActivity(MainActivity.class).setup().get());
		View row = rows.getChildAt(0);
		assertEquals("20261214", Fixture.text(row, R.id.down_item_issue));
		// Half the archive is on disk and totalSize is the whole length, so the restored row reads
		// 50.0% even though finishedSize was never set.
		assertEquals("50.0%", Fixture.text(row, R.id.down_item_progress_text));
		assertTrue(finished(rows.getChildAt(1)));

		// Resuming asks for a Range starting after the bytes on disk, and TaskController appends
		// only when the reply is partial. Finding x.pdf and no 1.pdf therefore shows the download
		// went on from the kept half instead of starting over.
		row.findViewById(R.id.down_item_play).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(DownTaskItem.PLAY, stored().getState());
		Fixture.waitUntil(() -> finished(row));
		File catalog = new File(paused.getCatalog());
		assertTrue(new File(catalog, "x.pdf").isFile());
		assertFalse(new File(catalog, "1.pdf").exists());
		assertTrue(new File(catalog, "data.json").isFile());
	}

	/**
	 * Clicks a delete button, checks that the dialog it opens is titled with the delete prompt,
	 * and returns that dialog.
	 */
	private static AlertDialog confirm(View button) {
		button.performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(button.getContext().getString(R.string.delete_prompt), shadowOf(dialog).getTitle());
		return dialog;
	}

	@Test
	public void deleteAsksThenRemovesTheRowItsRecordAndItsFolder() throws Exception {
		writeFinished("20261215");
		LinearLayout rows = downloadsTab(Robolectric.buildActivity(MainActivity.class).setup().get());
		// Confirming removes the row, its record and the issue's whole folder.
		confirm(rows.getChildAt(0).findViewById(R.id.down_item_post_delete))
				.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, rows.getChildCount());
		assertTrue(db.getAllDownloadData().isEmpty());
		assertFalse(new File(TaskUtils.getDownloadCatalog("20261215", "东城版")).exists());
	}

	@Test
	public void cancellingTheDeleteOfARunningDownloadStartsItAgain() throws Exception {
		db.addDownloadTask(task("20261214", DownTaskItem.PLAY, 0));
		fixture.hang();
		View row = downloadsTab(Robolectric.buildActivity(MainActivity.class).setup().get()).getChildAt(0);
		// Opening the delete dialog on a running download pauses it (state PAUSE). Cancelling the
		// dialog sets the state back to PLAY.
		AlertDialog dialog = confirm(row.findViewById(R.id.down_item_delete));
		ShadowLooper.idleMainLooper();
		assertEquals(DownTaskItem.PAUSE, stored().getState());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(DownTaskItem.PLAY, stored().getState());
	}

	@Test
	public void finishedRowOpensTheReaderOrDropsAMissingIssue() throws Exception {
		writeFinished("20261215");
		// Recorded as FINISHED, but no folder is written for it.
		db.addDownloadTask(task("20261214", DownTaskItem.PLAY, DownTaskItem.FINISHED));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		LinearLayout rows = downloadsTab(activity);
		// Row 1 holds 20261215 here, the issue written to disk. Reading it starts MuPDFActivity
		// with its pid and cityname.
		rows.getChildAt(1).findViewById(R.id.down_item_post_read).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MuPDFActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("20261215", intent.getStringExtra("pid"));
		assertEquals("东城版", intent.getStringExtra("cityname"));

		// Row 0 is the task with no folder. Opening it shows the missing-file toast and drops its
		// row and record, leaving one of each.
		rows.getChildAt(0).findViewById(R.id.down_item_img).performClick();
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.down_file_no_exist)));
		assertEquals(1, rows.getChildCount());
		assertEquals(1, db.getAllDownloadData().size());
	}

	@Test
	public void playNeedsACardWithRoomAndANetwork() {
		db.addDownloadTask(task("20261214", DownTaskItem.PAUSE, 0));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View play = downloadsTab(activity).getChildAt(0).findViewById(R.id.down_item_play);
		// Registering only 100 available blocks for the card makes play show the small_sd toast.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
		play.performClick();
		assertEquals(activity.getString(R.string.small_sd), ShadowToast.getTextOfLatestToast());
		// A removed card gives no_sd. With the card and its room back but the network off, play
		// gives network_error. None of the three clicks changes the stored state from PAUSE.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		play.performClick();
		assertEquals(activity.getString(R.string.no_sd), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		Fixture.offline();
		play.performClick();
		assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		assertEquals(DownTaskItem.PAUSE, stored().getState());
	}
}
