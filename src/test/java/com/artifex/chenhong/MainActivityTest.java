/*
 * Drives MainActivity under Robolectric against the stub content that Fixture serves: the tab bar,
 * the home grid with its covers and its cache in shared preferences, the city list stored in the
 * database, the about dialog behind each tab, the version check from the options menu, and
 * quitting. Most tests start with Fixture.launch, which waits for two grid cells and two stored
 * cities. cacheHome and home instead seed the preferences and build the activity without that
 * wait, so each such test waits for its own condition.
 */
package com.artifex.chenhong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.alrarex.mupdfdemo.view.DownloadView;
import com.alrarex.mupdfdemo.view.HistoryView;
import com.alrarex.mupdfdemo.view.NewsestView;
import com.artifex.mupdfdemo.MuPDFActivity;
import com.artifex.mupdfdemo.db.DatabaseService;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public Fixture fixture = new Fixture();

	/**
	 * The three tab buttons swap the single child of home_container and switch each button between
	 * its selected and unselected drawable.
	 */
	@Test
	public void tabsSwapTheContainerAndTheHighlight() {
		MainActivity activity = Fixture.launch();
		FrameLayout container = (FrameLayout) activity.findViewById(R.id.home_container);
		View newest = activity.findViewById(R.id.newest_item_iv);
		View down = activity.findViewById(R.id.down_item_iv);
		View history = activity.findViewById(R.id.history_item_iv);
		View home = container.getChildAt(0);
		assertTrue(home instanceof NewsestView);

		down.performClick();
		assertTrue(container.getChildAt(0) instanceof DownloadView);
		// Each getDrawable call returns a new Drawable, so the comparison goes by the shared
		// constant state, which identifies the resource.
		assertSame(Fixture.art(R.drawable.main_download_selected), down.getBackground().getConstantState());
		assertSame(Fixture.art(R.drawable.main_newest_unselected), newest.getBackground().getConstantState());

		history.performClick();
		assertTrue(container.getChildAt(0) instanceof HistoryView);
		assertSame(Fixture.art(R.drawable.main_history_selected), history.getBackground().getConstantState());
		assertSame(Fixture.art(R.drawable.main_download_unselected), down.getBackground().getConstantState());

		newest.performClick();
		// Going back to the first tab reinstates the very NewsestView created at launch, and the
		// container holds just one child, so a tab replaces the previous view rather than stacking
		// on it.
		assertSame(home, container.getChildAt(0));
		assertEquals(1, container.getChildCount());
		assertSame(Fixture.art(R.drawable.main_newest_selected), newest.getBackground().getConstantState());
	}

	@Test
	public void homeGridShowsTheNewestIssuesAndOpensOne() throws Exception {
		MainActivity activity = Fixture.launch();
		GridView grid = (GridView) activity.findViewById(R.id.home_gridview);
		// Cell 1 holds the second city, 1102.
		View cell = grid.getChildAt(1);
		assertEquals("西城版", Fixture.text(cell, R.id.text));
		assertTrue(Fixture.text(cell, R.id.home_item_issue).startsWith("西城晨报"));
		ImageView cover = (ImageView) cell.findViewById(R.id.homeitemimg);
		assertTrue(((BitmapDrawable) cover.getDrawable()).getBitmap() != null);
		// The cover is saved byte for byte under /mnt/sdcard/pdf, in a folder named by the pid
		// followed by the city name, as page 1.png.
		assertArrayEquals(Files.readAllBytes(new File("stubs/content/wireless/aphone/1102/20261215/1.png").toPath()),
				Files.readAllBytes(new File("/mnt/sdcard/pdf/20261215西城版/1.png").toPath()));

		grid.performItemClick(cell, 1, 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MuPDFActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("1102", intent.getStringExtra("cityid"));
		assertEquals("20261215", intent.getStringExtra("pid"));
		assertEquals("西城版", intent.getStringExtra("cityname"));
		// The postioin extra is the page the reader opens. It is "0" even though the cell sits at
		// grid position 1.
		assertEquals("0", intent.getStringExtra("postioin"));
	}

	/**
	 * Writes the "chxx" preferences with an update id and the cached home JSON wrapping the given
	 * array under homeData. commit writes synchronously, so the values are stored before the
	 * activity is built.
	 */
	private static void cacheHome(String homeData) {
		RuntimeEnvironment.getApplication().getSharedPreferences("chxx", Context.MODE_PRIVATE).edit()
				.putString("home_update_id", "20261215-0600")
				.putString("home_json", "{\"homeData\":" + homeData + "}").commit();
	}

	/**
	 * Builds the activity without Fixture.launch, whose wait for two cells and two cities would
	 * time out when the cached home holds one entry or none.
	 */
	private static GridView home() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		return (GridView) activity.findViewById(R.id.home_gridview);
	}

	@Test
	public void unchangedOrOfflineHomeShowsTheCache() {
		// The cached entry is titled "cached", unlike the served issues, so the grid text shows
		// which source was used.
		cacheHome("[{\"cover\":\"http://epaper.example/wireless/aphone/1101/20261214/1.png\",\"cityName\":\"东城版\","
				+ "\"issue\":\"第120期\",\"cityid\":\"1101\",\"pid\":\"20261214\",\"title\":\"cached\"}]");
		GridView grid = home();
		Fixture.waitUntil(() -> grid.getChildCount() == 1);
		assertEquals("cached", Fixture.text(grid.getChildAt(0), R.id.home_item_issue));

		// With no active network, the cached entry still fills the grid and a network_error toast
		// appears.
		Fixture.offline();
		GridView offline = home();
		Fixture.waitUntil(() -> offline.getChildCount() == 1);
		assertEquals("cached", Fixture.text(offline.getChildAt(0), R.id.home_item_issue));
		assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.network_error)));
	}

	@Test
	public void emptyHomeSaysNoData() {
		// An empty homeData array leads to the no_data toast. The home loads off the main thread,
		// so the test waits for that toast.
		cacheHome("[]");
		home();
		Fixture.waitUntil(() -> ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.no_data)));
	}

	@Test
	public void homeTabStoresTheCityList() {
		MainActivity activity = Fixture.launch();
		DatabaseService db = new DatabaseService(activity);
		assertEquals("东城版", db.getcityname().get(0).getCityname());
		assertEquals("西城版", db.getcityname().get(1).getCityname());
		// Cities are stored in the order the home data lists them, and the second one maps to id
		// 1102.
		assertEquals("1102", db.getcityID("西城版"));
	}

	@Test
	public void settingsButtonOfEachTabShowsTheAboutDialog() {
		MainActivity activity = Fixture.launch();
		FrameLayout container = (FrameLayout) activity.findViewById(R.id.home_container);
		for (int tab : new int[] {R.id.newest_item_iv, R.id.down_item_iv, R.id.history_item_iv}) {
			activity.findViewById(tab).performClick();
			// Clearing the recorded dialogs for each tab makes getLatestDialog return the one
			// opened by that tab's own title_shezhi button.
			ShadowAlertDialog.reset();
			container.getChildAt(0).findViewById(R.id.title_shezhi).performClick();
			AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals(activity.getString(R.string.about), shadowOf(about).getTitle());
		}
	}

	/**
	 * The menu is filled through the activity's own onCreateOptionsMenu, which must return true
	 * for the items to be shown.
	 */
	private static Menu menu(MainActivity activity) {
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		return menu;
	}

	@Test
	public void versionCheckComparesTheInstalledVersion() {
		MainActivity activity = Fixture.launch();
		Menu menu = menu(activity);
		// With the installed version as packaged, the check ends in the new_version toast rather
		// than a dialog.
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_check));
		Fixture.waitUntil(() -> ShadowToast.showedToast(activity.getString(R.string.new_version)));

		// Lowering the installed versionName to 0.9 makes the check offer an update: a dialog
		// whose message quotes 0.9 and whose positive button opens the APK address in a browser.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.versionName = "0.9";
		ShadowAlertDialog.reset();
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_check));
		Fixture.waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("0.9"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog's click handler posts its work, so the looper is run before the started
		// activity is read.
		ShadowLooper.idleMainLooper();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://epaper.example/wireless/aphone/reader.apk", browser.getDataString());
	}

	@Test
	public void failedVersionCheckSaysSo() throws Exception {
		MainActivity activity = Fixture.launch();
		// The proxy now points at a closed port, so the version request fails and the
		// data_load_fail toast appears.
		Fixture.refuse();
		activity.onOptionsItemSelected(menu(activity).findItem(R.id.menu_check));
		Fixture.waitUntil(() -> ShadowToast.showedToast(activity.getString(R.string.data_load_fail)));
	}

	@Test
	public void quitAndBackAskThenStopDownloadsAndFinishActivitiesBeforeExiting() throws Exception {
		MainActivity activity = Fixture.launch();
		// The proxy now never answers, so the download started from cell 0 (city 1101, issue
		// 20261215) keeps running until the socket closes.
		ServerSocket hung = fixture.hang();
		GridView grid = (GridView) activity.findViewById(R.id.home_gridview);
		grid.getChildAt(0).findViewById(R.id.xiazai).performClick();
		activity.onOptionsItemSelected(menu(activity).findItem(R.id.menu_quit));
		assertEquals(activity.getString(R.string.exit_prompt), shadowOf(ShadowAlertDialog.getLatestDialog()).getTitle());
		// The back key asks the same exit_prompt question as the menu_quit item.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.exit_prompt), shadowOf(dialog).getTitle());

		SecurityManager manager = System.getSecurityManager();
		// Turns System.exit into a SecurityException so the JVM survives the positive button.
		// checkPermission accepts everything, so restoring the old manager afterwards is allowed.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			// Reached only if pressing the button never got as far as System.exit.
			fail("the process would go on");
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(manager);
		}
		assertTrue(activity.isFinishing());
		// A download that was still running would now fail and drop its task.
		hung.close();
		// Gives the download thread, which runs off the main looper, time to see the closed socket
		// before the work it posts is run.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertTrue(new DatabaseService(activity).isExitByID1("20261215", "1101", "download_task"));
	}
}
