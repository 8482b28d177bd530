/*
 * Exercises MuPDFActivity opened with the extras a home cell sends. The page PDF can come from a
 * download through the proxy into /mnt/sdcard/pdf/<pid><city>, from a page list cached in
 * preferences, or from the folder of a finished download. Other tests cover turning pages by
 * buttons, flings and the slider, toggling the toolbar with a press, the contents and thumbnail
 * views, going back, and a page file that is no PDF. open waits until strs[0], the path of the
 * current page file, is set. pages() and the toolbar are read as children 0 and 1 of layout1.
 */
package com.artifex.mupdfdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import com.alrarex.mupdfdemo.view.ReadMu;
import com.alrarex.mupdfdemo.view.ReadMutu;
import com.artifex.chenhong.Fixture;
import com.artifex.chenhong.MainActivity;
import com.artifex.chenhong.R;
import com.artifex.mupdfdemo.data.DownTaskItem;
import com.artifex.mupdfdemo.db.DatabaseService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewAnimator;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderTest.ShadowPageFlipper.class)
public class ReaderTest {

	/**
	 * Robolectric's ViewAnimator divides by the child count in showNext, where Android's takes an
	 * empty animator, as the reader's flipper is between two pages.
	 */
	@Implements(ViewAnimator.class)
	public static class ShadowPageFlipper extends ShadowViewAnimator {
		/**
		 * Robolectric injects the ViewAnimator this shadow stands for, so its child count can be
		 * read.
		 */
		@RealObject
		private ViewAnimator flipper;

		@Implementation
		@Override
		protected void showNext() {
			// With no pages, as when the file could not be opened, showNext does nothing.
			// Otherwise Robolectric's own showNext runs.
			if (flipper.getChildCount() > 0) {
				super.showNext();
			}
		}
	}

	/**
	 * Base address of city 1101's issues on the stub server. A pid and a slash are appended to it.
	 */
	private static final String ISSUE = "http://epaper.example/wireless/aphone/1101/";

	@Rule
	public Fixture fixture = new Fixture();

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Set by open and read by the helpers. Tests that build a second reader reassign it.
	 */
	private MuPDFActivity reader;

	@Before
	public void homeGridMadeThePageFolder() {
		// Creates the folder the reader saves pages into. Fixture deletes it after each test.
		new File(Fixture.CARD, "pdf").mkdirs();
	}

	/** Starts the reader as a home cell does, and waits for the page. */
	private MuPDFActivity open(String pid, String position) {
		Intent intent = new Intent(context, MuPDFActivity.class).setAction(Intent.ACTION_VIEW)
				.putExtra("cityid", "1101").putExtra("pid", pid).putExtra("cityname", "东城版")
				.putExtra("postioin", position);
		reader = Robolectric.buildActivity(MuPDFActivity.class, intent).setup().get();
		// strs[0] is set only once the current page file is in place, so this is the point where
		// the reader has a page.
		Fixture.waitUntil(() -> reader.strs[0] != null);
		return reader;
	}

	private ViewFlipper pages() {
		// While a page is shown, the flipper is child 0. The contents and thumbnail views replace
		// it at that index.
		return (ViewFlipper) reader.layout1.getChildAt(0);
	}

	private SeekBar slider() {
		return (SeekBar) reader.findViewById(R.id.pageSlider);
	}

	@Test
	public void opensAnIssueOnline() throws Exception {
		open("20261215", "0");
		assertEquals("/mnt/sdcard/pdf/20261215东城版/1.pdf", reader.strs[0]);
		assertTrue(new String(Files.readAllBytes(new File(reader.strs[0]).toPath()), "ISO-8859-1").startsWith("%PDF-"));
		assertEquals(1, pages().getChildCount());
		// Three pages give a slider range of 0 to 2, the first page is 0, and the back button is
		// not clickable on the first page.
		assertEquals(2, slider().getMax());
		assertEquals(0, slider().getProgress());
		assertFalse(reader.findViewById(R.id.plate_back_btn).isClickable());
		// The page toast number is count + 1: count 0 shows "第1页", and count 2 later shows "第3页".
		assertTrue(ShadowToast.showedToast("第1页"));
		assertEquals("东城版", ((TextView) reader.findViewById(R.id.cityname)).getText().toString());

		// The next page's reply stops after 100 of its 1000 bytes and is then reset, so no 2.pdf
		// is kept.
		fixture.stopShort(false);
		reader.findViewById(R.id.plate_next_btn).performClick();
		assertFalse(new File("/mnt/sdcard/pdf/20261215东城版/2.pdf").exists());
	}

	@Test
	public void unchangedIssueReadsTheCachedPageList() {
		// Keys are the prefix followed by cityid and pid, here "1101" + "20261215". The cached
		// list has one page, 2.pdf, so the reader opens 2.pdf instead of the served 1.pdf and the
		// slider range is 0.
		context.getSharedPreferences("chxx", Context.MODE_PRIVATE).edit()
				.putString("data_update_id110120261215", "1101-20261215-0600")
				.putString("data_json110120261215", "{\"pageData\":[{\"pageName\":\"p\",\"img\":\"2.png\",\"pdf\":\"2.pdf\"}],"
						+ "\"coverDir\":\"" + ISSUE + "20261215/\",\"pageDir\":\"" + ISSUE + "20261215/\",\"pageNumber\":\"1\"}")
				.commit();
		open("20261215", "0");
		assertEquals("/mnt/sdcard/pdf/20261215东城版/2.pdf", reader.strs[0]);
		assertEquals(0, slider().getMax());

		// Another issue offline has no page list of its own.
		Fixture.offline();
		// Reuses the intent with a different pid. The looper is idled once rather than waited on,
		// since strs[0] stays null.
		reader = Robolectric.buildActivity(MuPDFActivity.class, reader.getIntent().putExtra("pid", "20261214")).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(null, reader.strs[0]);
		assertEquals(context.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void opensADownloadedIssueFromItsFolder() throws Exception {
		// A finished download lives under /mnt/sdcard/CHXX/download/<city>/<pid> with its
		// data.json and pages, and is marked FINISHED in the database.
		File folder = new File("/mnt/sdcard/CHXX/download/东城版/20261214");
		folder.mkdirs();
		Files.write(new File(folder, "data.json").toPath(), Fixture.fetch(ISSUE + "20261214/data.json"));
		Files.write(new File(folder, "1.pdf").toPath(), Fixture.fetch(ISSUE + "20261214/1.pdf"));
		DownTaskItem task = new DownTaskItem();
		task.setId("20261214");
		task.setCityid("1101");
		task.setStatus(DownTaskItem.FINISHED);
		new DatabaseService(context).addDownloadTask(task);

		open("20261214", "0");
		assertEquals(folder + "/1.pdf", reader.strs[0]);
		assertEquals(1, pages().getChildCount());
		// The page is read from the download folder, so nothing is written to the page cache.
		assertFalse(new File("/mnt/sdcard/pdf/20261214东城版/1.pdf").exists());

		Fixture.refuse();
		Fixture.offline();
		open("20261214", "0");
		assertEquals(folder + "/1.pdf", reader.strs[0]);
		assertEquals(1, pages().getChildCount());
		// Even with the network off and the proxy refused, the page still comes from the folder,
		// and the latest toast is this failure text.
		assertEquals("从网络获取数据失败", ShadowToast.getTextOfLatestToast());
	}

	private static MotionEvent at(float x) {
		// Only x matters to onFling here. y is fixed at 300.
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 300, 0);
	}

	private void slideTo(int page) {
		slider().setProgress(page);
		// setProgress does not call onStopTrackingTouch, and the reader turns the page only there,
		// so the listener is called directly.
		shadowOf(slider()).getOnSeekBarChangeListener().onStopTrackingTouch(slider());
	}

	@Test
	public void buttonsFlingsAndTheSliderTurnThePages() {
		open("20261215", "0");
		reader.findViewById(R.id.plate_next_btn).performClick();
		assertEquals(1, reader.count);
		assertEquals("第2页", ShadowToast.getTextOfLatestToast());
		assertEquals(1, slider().getProgress());
		assertTrue(reader.findViewById(R.id.plate_back_btn).isClickable());

		// A 150 px leftward fling from 400 to 250 is taken and turns to the next page. At count 2,
		// the last page, the next button stops being clickable.
		assertTrue(reader.onFling(at(400), at(250), -1000, 0));
		assertEquals(2, reader.count);
		assertFalse(reader.findViewById(R.id.plate_next_btn).isClickable());
		reader.onFling(at(400), at(250), -1000, 0);
		assertEquals("已是最后一页！！！", ShadowToast.getTextOfLatestToast());
		// A 50 px move from 400 to 350 is not taken, and onFling returns false.
		assertFalse(reader.onFling(at(400), at(350), -1000, 0));
		reader.findViewById(R.id.plate_back_btn).performClick();
		assertEquals(1, reader.count);

		slideTo(0);
		assertEquals(0, reader.count);
		assertEquals("第1页", ShadowToast.getTextOfLatestToast());
		assertTrue(reader.strs[0].endsWith("/1.pdf"));
		reader.onFling(at(250), at(400), 1000, 0);
		assertEquals("当前为第一页！！！", ShadowToast.getTextOfLatestToast());
		slideTo(2);
		assertEquals(2, reader.count);
		assertEquals("第3页", ShadowToast.getTextOfLatestToast());
		assertTrue(reader.strs[0].endsWith("/3.pdf"));
		// After several turns the flipper still holds one child, so pages replace each other
		// rather than accumulating.
		assertEquals(1, pages().getChildCount());
	}

	@Test
	public void pageButtonsOnTheFirstAndLastPages() {
		// Issue 20261214 reaches its last page after one step. The button drawables switch to
		// read_back on the last page and to read_next on the first.
		View back = open("20261214", "0").findViewById(R.id.plate_back_btn);
		View next = reader.findViewById(R.id.plate_next_btn);
		next.performClick();
		assertFalse(next.isClickable());
		assertTrue(back.isClickable());
		assertSame(Fixture.art(R.drawable.read_back), back.getBackground().getConstantState());
		slideTo(0);
		assertFalse(back.isClickable());
		assertTrue(next.isClickable());
		assertSame(Fixture.art(R.drawable.read_next), next.getBackground().getConstantState());
	}

	private void press() {
		// Event times come from the uptime clock, so the 300 ms idled on the looper lies between
		// DOWN and UP of a press that does not move.
		long now = android.os.SystemClock.uptimeMillis();
		reader.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
		shadowOf(reader.getMainLooper()).idleFor(Duration.ofMillis(300));
		reader.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 100, 300, 0));
	}

	@Test
	public void aPressShowsAndHidesTheToolbar() {
		open("20261215", "0");
		View toolbar = reader.layout1.getChildAt(1);
		// The toolbar starts INVISIBLE, and each press toggles it.
		assertEquals(View.INVISIBLE, toolbar.getVisibility());
		press();
		assertEquals(View.VISIBLE, toolbar.getVisibility());
		press();
		assertEquals(View.INVISIBLE, toolbar.getVisibility());
	}

	/**
	 * Reads the next started reader intent and checks that it carries the same issue and city with
	 * the given page position.
	 */
	private Intent nextReader(String position) {
		Intent intent = shadowOf(reader).getNextStartedActivity();
		assertEquals(MuPDFActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("20261215", intent.getStringExtra("pid"));
		assertEquals("1101", intent.getStringExtra("cityid"));
		assertEquals("东城版", intent.getStringExtra("cityname"));
		assertEquals(position, intent.getStringExtra("postioin"));
		return intent;
	}

	@Test
	public void contentsListThePagesAndReopenTheReader() {
		open("20261215", "0");
		// Moving to page 1 first shows that the contents' back button returns to the page that was
		// open, "1", while a row click opens that row's page, "2".
		reader.findViewById(R.id.plate_next_btn).performClick();
		reader.findViewById(R.id.mulu).performClick();
		ReadMu contents = (ReadMu) reader.layout1.getChildAt(0);
		ListView rows = (ListView) contents.findViewById(R.id.mulu_lv);
		ShadowLooper.idleMainLooper();
		assertEquals(3, rows.getChildCount());
		assertEquals("第三版 文体", ((TextView) rows.getChildAt(2)).getText().toString());
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		nextReader("2");
		contents.findViewById(R.id.fanhui).performClick();
		nextReader("1");
	}

	@Test
	public void thumbnailsShowThePagesAndReopenTheReader() {
		// The home grid caches its covers by the same positions.
		GridView home = (GridView) Fixture.launch().findViewById(R.id.home_gridview);
		// Launching the home first leaves its covers cached, so the thumbnail of page 1 can be
		// checked to be a different Bitmap from the home cover.
		Drawable cover = ((ImageView) home.getChildAt(0).findViewById(R.id.homeitemimg)).getDrawable();
		open("20261215", "0");
		reader.findViewById(R.id.mulubiao).performClick();
		ReadMutu thumbnails = (ReadMutu) reader.layout1.getChildAt(0);
		GridView grid = (GridView) thumbnails.findViewById(R.id.mulutu_gridview);
		ShadowLooper.idleMainLooper();
		assertEquals(3, grid.getChildCount());
		Bitmap first = ((BitmapDrawable) ((ImageView) grid.getChildAt(0)).getDrawable()).getBitmap();
		assertTrue(first != null);
		assertNotSame(((BitmapDrawable) cover).getBitmap(), first);
		// Clicking thumbnail 1 starts a reader at position "1".
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		nextReader("1");
	}

	@Test
	public void backButtonAndBackKeyReturnToTheMainScreen() {
		open("20261215", "0");
		// The fanhui button and the back key both start MainActivity and finish the reader.
		reader.findViewById(R.id.fanhui).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		assertTrue(reader.isFinishing());

		open("20261215", "0");
		reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MainActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		assertTrue(reader.isFinishing());
	}

	@Test
	public void aPageThatIsNoPdfCannotBeOpened() throws Exception {
		File folder = new File("/mnt/sdcard/pdf/20261214东城版");
		folder.mkdirs();
		// An HTML body saved as 1.pdf in the page cache folder is what the reader opens, and it
		// fails to open it.
		FileOutputStream out = new FileOutputStream(new File(folder, "1.pdf"));
		out.write("<html>not found</html>".getBytes("UTF-8"));
		out.close();
		open("20261214", "0");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(context.getString(R.string.open_failed), shadowOf(dialog).getTitle());
		// The flipper is left empty, which is the case ShadowPageFlipper handles. A press and a
		// fling then run without turning anything, and the fling returns false.
		assertEquals(0, pages().getChildCount());
		press();
		assertFalse(reader.onFling(at(400), at(250), -1000, 0));
		// The positive button of the open_failed dialog finishes the reader once its posted click
		// has run.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(reader.isFinishing());
	}
}
