package com.alrarex.mupdfdemo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.artifex.chenhong.Fixture;
import com.artifex.chenhong.MainActivity;
import com.artifex.chenhong.R;
import com.artifex.mupdfdemo.MuPDFActivity;
import com.artifex.mupdfdemo.data.DownTaskItem;
import com.artifex.mupdfdemo.db.DatabaseService;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	@Rule
	public Fixture fixture = new Fixture();

	private MainActivity activity;

	/** Opens the History tab once the home tab has stored the cities. */
	private ListView historyTab() {
		activity = Fixture.launch();
		activity.findViewById(R.id.history_item_iv).performClick();
		return (ListView) activity.findViewById(R.id.history_lv);
	}

	private static View firstCell(ListView list) {
		Fixture.waitUntil(() -> list.getChildCount() > 0);
		return list.getChildAt(0).findViewById(R.id.history_item_1);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private void cacheHistory(String historyData) {
		activity.getSharedPreferences("chxx", Context.MODE_PRIVATE).edit()
				.putString("history_update_id", "1101-20261215-0600")
				.putString("history_json", "{\"cityid\":\"1101\",\"historyData\":" + historyData + "}").commit();
	}

	@Test
	public void historyTabShowsTheFirstCitysBackIssues() {
		ListView list = historyTab();
		assertEquals("东城版", text(activity.getWindow().getDecorView(), R.id.title_text));
		View cell = firstCell(list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("东城晨报 12月15日", text(cell, R.id.history_item_title));
		assertEquals("第121期", text(cell, R.id.history_item_issue));
		assertEquals("第120期", text(list.getChildAt(0).findViewById(R.id.history_item_2), R.id.history_item_issue));
		DelayImageView cover = (DelayImageView) cell.findViewById(R.id.history_item_img);
		Fixture.waitUntil(() -> cover.getDrawable() != null);
	}

	@Test
	public void refreshWithNothingNewShowsTheCacheAndSaysSo() {
		activity = Fixture.launch();
		cacheHistory("[{\"pid\":\"20261214\",\"issue\":\"cached\",\"cover\":\"\",\"cityid\":\"1101\",\"title\":\"cached\"}]");
		activity.findViewById(R.id.history_item_iv).performClick();
		View cell = firstCell((ListView) activity.findViewById(R.id.history_lv));
		assertEquals("cached", text(cell, R.id.history_item_title));

		View refresh = activity.findViewById(R.id.history_title_refresh);
		assertNotNull(refresh.getBackground());
		refresh.performClick();
		Fixture.waitUntil(() -> ShadowToast.showedToast(activity.getString(R.string.newest_content)));
	}

	@Test
	public void emptyHistorySaysNoData() {
		activity = Fixture.launch();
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
		popup.getContentView().findViewById(R.id.quxiao).performClick();
		assertFalse(popup.isShowing());

		city.performClick();
		View wheel = popup.getContentView().findViewById(R.id.empty);
		long down = SystemClock.uptimeMillis();
		touch(wheel, MotionEvent.ACTION_DOWN, 300, down);
		touch(wheel, MotionEvent.ACTION_MOVE, 250, down);
		touch(wheel, MotionEvent.ACTION_MOVE, 150, down);
		touch(wheel, MotionEvent.ACTION_UP, 150, down);
		popup.getContentView().findViewById(R.id.queding).performClick();
		assertFalse(popup.isShowing());
		assertEquals("西城版", city.getText().toString());
		Fixture.waitUntil(() -> list.getChildCount() > 0
				&& text(list.getChildAt(0).findViewById(R.id.history_item_1), R.id.history_item_title).startsWith("西城"));
	}

	@Test
	public void coverAndReadButtonOpenTheIssue() {
		View cell = firstCell(historyTab());
		for (int id : new int[] {R.id.history_item_img, R.id.history_item_read}) {
			cell.findViewById(id).performClick();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(MuPDFActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals("1101", intent.getStringExtra("cityid"));
			assertEquals("20261215", intent.getStringExtra("pid"));
			assertEquals("东城版", intent.getStringExtra("cityname"));
			assertEquals("0", intent.getStringExtra("postioin"));
		}
	}

	@Test
	public void downloadButtonQueuesTheIssueOnce() {
		View cell = firstCell(historyTab());
		View download = cell.findViewById(R.id.history_item_down);
		download.performClick();
		assertEquals(View.INVISIBLE, download.getVisibility());
		DownTaskItem task = new DatabaseService(activity).getAllDownloadData().get(0);
		assertEquals("http://epaper.example/wireless/aphone/1101/20261215.zip", task.getUrl());
		activity.findViewById(R.id.down_item_iv).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, ((android.widget.LinearLayout) activity.findViewById(R.id.down_ll)).getChildCount());

		View again = firstCell(historyTab()).findViewById(R.id.history_item_down);
		assertEquals(View.INVISIBLE, again.getVisibility());
	}
}
