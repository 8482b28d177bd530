/*
 * Drives MainActivity's History tab under Robolectric. It covers the first city's back issues and
 * the tab opened before any city is stored or while offline. It also covers cached lists and
 * refresh, empty and failed replies, the city picker and its race with a running request, and a
 * cell's cover, read and download buttons. Tests open the tab by clicking its icon, then wait on
 * cells, toasts or a paused executor before checking views, stored tasks, started intents and
 * saved files.
 */
package com.alrarex.mupdfdemo.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.artifex.chenhong.Fixture;
import com.artifex.chenhong.MainActivity;
import com.artifex.chenhong.R;
import com.artifex.mupdfdemo.MuPDFActivity;
import com.artifex.mupdfdemo.data.DownTaskItem;
import com.artifex.mupdfdemo.data.HistoryItem;
import com.artifex.mupdfdemo.db.DatabaseService;
import com.artifex.mupdfdemo.model.HistoryListAdapter;
import com.artifex.mupdfdemo.utils.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	@Rule
	public Fixture fixture = new Fixture();

	/**
	 * Set by each test that launches an activity. cacheHistory, the toast strings and the intent
	 * checks all read it.
	 */
	private MainActivity activity;

	/** Opens the History tab once the home tab has stored the cities. */
	private ListView historyTab() {
		// Each call launches a fresh activity and replaces the field.
		activity = Fixture.launch();
		activity.findViewById(R.id.history_item_iv).performClick();
		return (ListView) activity.findViewById(R.id.history_lv);
	}

	private static View firstCell(ListView list) {
		// Cells appear only after the list has loaded, so this waits until a first row exists.
		Fixture.waitUntil(() -> list.getChildCount() > 0);
		return list.getChildAt(0).findViewById(R.id.history_item_1);
	}

	/**
	 * Stores a history reply for city 1101 in the "chxx" preferences, under keys ending in the
	 * city id, together with an update id. commit writes it before the tab is opened.
	 */
	private void cacheHistory(String historyData) {
		activity.getSharedPreferences("chxx", Context.MODE_PRIVATE).edit()
				.putString("history_update_id1101", "1101-20261215-0600")
				.putString("history_json1101", "{\"cityid\":\"1101\",\"historyData\":" + historyData + "}").commit();
	}

	@Test
	public void historyTabShowsTheFirstCitysBackIssues() {
		ListView list = historyTab();
		assertEquals("东城版", Fixture.text(activity.getWindow().getDecorView(), R.id.title_text));
		View cell = firstCell(list);
		// One adapter row holds this city's issues side by side, and the second cell shows the
		// previous issue, 第120期.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("东城晨报 12月15日", Fixture.text(cell, R.id.history_item_title));
		assertEquals("第121期", Fixture.text(cell, R.id.history_item_issue));
		assertEquals("第120期", Fixture.text(list.getChildAt(0).findViewById(R.id.history_item_2), R.id.history_item_issue));
		DelayImageView cover = (DelayImageView) cell.findViewById(R.id.history_item_img);
		// The cover loads in the background, so the test waits until it has a drawable.
		Fixture.waitUntil(() -> cover.getDrawable() != null);
		((HistoryView) list.getParent().getParent()).onDestroy();
	}

	@Test
	public void historyTabOpensBeforeAnyCityIsStored() {
		Fixture.offline();
		// Offline from the start, so no city gets stored, and the tab still opens with an empty
		// list.
		MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
		offline.findViewById(R.id.history_item_iv).performClick();
		assertEquals(0, ((ListView) offline.findViewById(R.id.history_lv)).getChildCount());
	}

	@Test
	public void refreshLoadsOnceTheNetworkIsBack() {
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Keeps the online network info so it can be restored after the test goes offline.
		NetworkInfo online = network.getActiveNetworkInfo();
		activity = Fixture.launch();
		Fixture.offline();
		activity.findViewById(R.id.history_item_iv).performClick();
		// Opening the tab offline only shows the network-error toast. Refresh loads the list once
		// the online info is back.
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.network_error)));
		shadowOf(network).setActiveNetworkInfo(online);
		activity.findViewById(R.id.history_title_refresh).performClick();
		firstCell((ListView) activity.findViewById(R.id.history_lv));
	}

	@Test
	public void aRecycledRowShowsOnlyItsOwnIssues() throws Exception {
		ListView list = historyTab();
		List<HistoryItem> items = new ArrayList<HistoryItem>();
		// With four issues and three cells per row, row 1 holds only the fourth issue.
		for (int i = 0; i < 4; i++) {
			items.add(new HistoryItem(new JSONObject("{\"pid\":\"2026121" + i + "\",\"cover\":\"\"}")));
		}
		HistoryListAdapter adapter = new HistoryListAdapter(activity, items, null, "1101", "东城版");
		// Reusing row 0's view for row 1 must neither keep row 0's other cells visible nor add a
		// second child to the first cell.
		View row = adapter.getView(0, null, list);
		assertSame(row, adapter.getView(1, row, list));
		ViewGroup first = (ViewGroup) row.findViewById(R.id.history_item_1);
		assertEquals(1, first.getChildCount());
		assertEquals(View.VISIBLE, first.getVisibility());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.history_item_2).getVisibility());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.history_item_3).getVisibility());
	}

	@Test
	public void refreshWithNothingNewShowsTheCacheAndSaysSo() {
		activity = Fixture.launch();
		// The cached list is what the tab shows, so the title reads "cached". A refresh is then
		// expected to report newest_content.
		cacheHistory("[{\"pid\":\"20261214\",\"issue\":\"cached\",\"cover\":\"\",\"cityid\":\"1101\",\"title\":\"cached\"}]");
		activity.findViewById(R.id.history_item_iv).performClick();
		View cell = firstCell((ListView) activity.findViewById(R.id.history_lv));
		assertEquals("cached", Fixture.text(cell, R.id.history_item_title));

		View refresh = activity.findViewById(R.id.history_title_refresh);
		assertNotNull(refresh.getBackground());
		refresh.performClick();
		Fixture.waitUntil(() -> ShadowToast.showedToast(activity.getString(R.string.newest_content)));
	}

	@Test
	public void emptyHistorySaysNoData() {
		activity = Fixture.launch();
		// An empty historyData array ends in the no_data toast.
		cacheHistory("[]");
		activity.findViewById(R.id.history_item_iv).performClick();
		Fixture.waitUntil(() -> ShadowToast.showedToast(activity.getString(R.string.no_data)));
	}

	@Test
	public void failedRequestSaysSo() throws Exception {
		activity = Fixture.launch();
		Fixture.refuse();
		activity.findViewById(R.id.history_item_iv).performClick();
		Fixture.waitUntil(() -> ShadowToast.showedToast(activity.getString(R.string.data_load_fail)));
	}

	private static void touch(View view, int action, float y, long down) {
		// Every event of one drag shares the same down time, at x 50 with no meta state. recycle
		// returns each event to the pool once it has been dispatched.
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 50, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void cityPickerLoadsTheChosenCity() {
		ListView list = historyTab();
		firstCell(list);
		TextView city = (TextView) activity.findViewById(R.id.title_text);
		city.performClick();
		PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// Dragging the wheel up by 150 and then cancelling leaves the city unchanged, so refresh
		// still loads 东城 titles.
		spin(popup, 300, 150);
		popup.getContentView().findViewById(R.id.quxiao).performClick();
		assertFalse(popup.isShowing());
		activity.findViewById(R.id.history_title_refresh).performClick();
		Fixture.waitUntil(() -> ShadowToast.showedToast(activity.getString(R.string.newest_content)));
		assertTrue(firstTitle(list).startsWith("东城"));

		city.performClick();
		// Confirming without turning the wheel again picks 西城版, where the earlier drag left the
		// wheel, and loads its titles.
		popup.getContentView().findViewById(R.id.queding).performClick();
		assertFalse(popup.isShowing());
		assertEquals("西城版", city.getText().toString());
		Fixture.waitUntil(() -> list.getChildCount() > 0 && firstTitle(list).startsWith("西城"));

		Fixture.offline();
		city.performClick();
		// Dragging back down and confirming while offline still brings back 东城's list, which was
		// loaded earlier in the test.
		spin(popup, 150, 300);
		popup.getContentView().findViewById(R.id.queding).performClick();
		assertEquals("东城版", city.getText().toString());
		Fixture.waitUntil(() -> list.getChildCount() > 0 && firstTitle(list).startsWith("东城"));
	}

	@Test
	public void aCityChosenWhileARequestRunsIsTheOneLoaded() {
		ListView list = historyTab();
		firstCell(list);
		// Holds AsyncTask work until runAll, so the test can choose a city while an earlier
		// request is still queued.
		PausedExecutorService requests = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(requests);
		TextView city = (TextView) activity.findViewById(R.id.title_text);
		city.performClick();
		PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		spin(popup, 300, 150);
		popup.getContentView().findViewById(R.id.queding).performClick();
		requests.runAll();
		ShadowLooper.idleMainLooper();
		// The second city's list is being fetched when the first is chosen again.
		city.performClick();
		spin(popup, 150, 300);
		popup.getContentView().findViewById(R.id.queding).performClick();
		// Runs queued requests and idles the looper in turn until none are left, since a finished
		// request may queue another. The city chosen last must be the one shown.
		while (requests.runAll() > 0) {
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper();
		assertTrue(firstTitle(list).startsWith("东城"));
	}

	private static String firstTitle(ListView list) {
		return Fixture.text(list.getChildAt(0).findViewById(R.id.history_item_1), R.id.history_item_title);
	}

	/** Drags the popup's city wheel from one height to another. */
	private static void spin(PopupWindow popup, float from, float to) {
		// The popup's wheel has the id empty. The drag passes through the midpoint on its way to
		// the target height.
		View wheel = popup.getContentView().findViewById(R.id.empty);
		long down = SystemClock.uptimeMillis();
		touch(wheel, MotionEvent.ACTION_DOWN, from, down);
		touch(wheel, MotionEvent.ACTION_MOVE, (from + to) / 2, down);
		touch(wheel, MotionEvent.ACTION_MOVE, to, down);
		touch(wheel, MotionEvent.ACTION_UP, to, down);
	}

	@Test
	public void coverAndReadButtonOpenTheIssue() throws Exception {
		View cell = firstCell(historyTab());
		// Both buttons save the issue's PDF under /mnt/sdcard/pdf/<cityname>/<pid>.pdf and open
		// the reader on it.
		File saved = new File("/mnt/sdcard/pdf/东城版/20261215.pdf");
		byte[] issue = Fixture.fetch("http://epaper.example/wireless/aphone/1101/20261215/20261215.pdf");
		for (int id : new int[] {R.id.history_item_img, R.id.history_item_read}) {
			// Deleting the folder first makes each click fetch the PDF again.
			FileUtils.deleteFile(saved.getParentFile());
			cell.findViewById(id).performClick();
			assertArrayEquals(issue, Files.readAllBytes(saved.toPath()));
			Intent intent = shadowOf(activity).getNextStartedActivity();
			// Each click starts exactly one activity. Its extras include the key "postioin" as
			// spelled, holding "0".
			assertNull(shadowOf(activity).getNextStartedActivity());
			assertEquals(MuPDFActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals("1101", intent.getStringExtra("cityid"));
			assertEquals("20261215", intent.getStringExtra("pid"));
			assertEquals("东城版", intent.getStringExtra("cityname"));
			assertEquals("0", intent.getStringExtra("postioin"));
		}

		// With stopShort(false), the read button leaves no saved file behind.
		fixture.stopShort(false);
		FileUtils.deleteFile(saved.getParentFile());
		cell.findViewById(R.id.history_item_read).performClick();
		assertFalse(saved.exists());
	}

	@Test
	public void downloadButtonQueuesTheIssueOnce() {
		View cell = firstCell(historyTab());
		View download = cell.findViewById(R.id.history_item_down);
		download.performClick();
		// Queueing hides the button and stores a task whose url is the city's base followed by
		// pid.zip. It also adds exactly one row to the Downloads tab.
		assertEquals(View.INVISIBLE, download.getVisibility());
		DownTaskItem task = new DatabaseService(activity).getAllDownloadData().get(0);
		assertEquals("http://epaper.example/wireless/aphone/1101/20261215.zip", task.getUrl());
		activity.findViewById(R.id.down_item_iv).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, ((android.widget.LinearLayout) activity.findViewById(R.id.down_ll)).getChildCount());

		// A freshly launched History tab keeps the button hidden for an issue that is already
		// queued.
		View again = firstCell(historyTab()).findViewById(R.id.history_item_down);
		assertEquals(View.INVISIBLE, again.getVisibility());
	}
}
