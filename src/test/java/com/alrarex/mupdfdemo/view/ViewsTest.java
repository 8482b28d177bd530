/*
 * Checks four custom views hosted by a bare Activity. HelpItemView shows its read button only on
 * the last help page, and that button leaves for MainActivity. HotspotImageView loads a page
 * image, places one marker per hotspot over it, and reports marker clicks and horizontal drags to
 * its listeners. HistoryRowView builds one cell per HistoryItem, and MyViewPager can be told to
 * stop intercepting drags.
 */
package com.alrarex.mupdfdemo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.artifex.chenhong.Fixture;
import com.artifex.chenhong.MainActivity;
import com.artifex.chenhong.R;
import com.artifex.mupdfdemo.data.GlobalData;
import com.artifex.mupdfdemo.data.HistoryItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	/**
	 * Serves the page image named in the hotspot JSON through the proxy that Fixture installs, and
	 * mounts the card the views may write to.
	 */
	@Rule
	public Fixture fixture = new Fixture();

	/**
	 * JUnit builds a new instance for each test, so every test gets its own freshly set-up
	 * Activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void onlyTheLastHelpPageLeavesForTheMainScreen() {
		Drawable page = new ColorDrawable(0xFF1565C0);
		// Passing false marks a middle page: the read button is GONE and disabled, while the
		// drawable still becomes the image view's background.
		HelpItemView middle = new HelpItemView(activity, page, false);
		assertSame(page, middle.findViewById(R.id.help_item_img).getBackground());
		assertEquals(View.GONE, middle.findViewById(R.id.help_item_read).getVisibility());
		assertFalse(middle.findViewById(R.id.help_item_read).isEnabled());

		HelpItemView last = new HelpItemView(activity, page, true);
		// Attaches the last page to the activity before clicking, so the click starts MainActivity
		// from that activity and finishes it.
		activity.setContentView(last);
		View read = last.findViewById(R.id.help_item_read);
		assertEquals(View.VISIBLE, read.getVisibility());
		read.performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void hotspotsSitOverThePageAndReportClicksAndDrags() throws Exception {
		// Sets the static read state to false so that the hotspot view starts from a known mode
		// whatever earlier tests left behind.
		GlobalData.setReadState(false);
		// Builds and destroys a throwaway instance before creating the one under test.
		new HotspotImageView(activity).destory();
		HotspotImageView hotspots = new HotspotImageView(activity);
		activity.setContentView(hotspots);
		List<String> heard = new ArrayList<String>();
		// Both listeners append to one list, so the final assertion also checks the order of
		// events: the click, then the drag start, then its end.
		hotspots.setOnHotClickListener((view, article) -> heard.add(article));
		hotspots.setOnMoveChangeListener(new HotspotImageView.OnMoveChangeListener() {
			public void onStartTrackingTouch(HotspotImageView view) {
				heard.add("start");
			}

			public void onStopTrackingTouch(HotspotImageView view, int moveToX) {
				heard.add("moved " + moveToX);
			}
		});
		// The page is sized 400 by 600, and hotspot fractions are scaled by these numbers.
		hotspots.setBackgroundImage(new ColorDrawable(0xFFE0E0E0), 400, 600);
		// The picture URL is fetched through the proxy, and each hotspot gives x and y as string
		// fractions of the page plus the article reported on click.
		hotspots.showHotView(new JSONObject("{\"root\":{\"picturePhoneUrl\":"
				+ "\"http://epaper.example/wireless/aphone/1101/20261215/1.png\",\"hotspotData\":["
				+ "{\"x\":\"0.25\",\"y\":\"0.5\",\"article\":\"a1.html\"},{\"x\":\"0.75\",\"y\":\"0.1\",\"article\":\"a2.html\"}]}}"));
		DelayImageView page = (DelayImageView) hotspots.getChildAt(0);
		// The page image arrives on another thread, so the main looper is run until a drawable is
		// set, and then once more so layout measures it at the width of 400 given above.
		Fixture.waitUntil(() -> page.getDrawable() != null);
		ShadowLooper.idleMainLooper();
		assertEquals(400, page.getMeasuredWidth());

		hotspots.showAllHotspot();
		// Three children: the page image at index 0, then one marker per hotspot in JSON order.
		assertEquals(3, hotspots.getChildCount());
		View first = hotspots.getChildAt(1);
		assertEquals(View.VISIBLE, first.getVisibility());
		int half = activity.getResources().getDrawable(R.drawable.plate_read).getIntrinsicWidth() / 2;
		// The first hotspot at 0.25, 0.5 maps to 0.25*400 = 100 and 0.5*600 = 300. The marker is
		// centred there by subtracting half of plate_read's intrinsic width from both margins.
		assertEquals(100 - half, ((FrameLayout.LayoutParams) first.getLayoutParams()).leftMargin);
		assertEquals(300 - half, ((FrameLayout.LayoutParams) first.getLayoutParams()).topMargin);
		// Clicking the second marker reports a2.html. The next showAllHotspot call toggles the
		// markers back to INVISIBLE.
		hotspots.getChildAt(2).performClick();
		hotspots.showAllHotspot();
		assertEquals(View.INVISIBLE, first.getVisibility());

		// A drag from x 300 to x 120 reports moveToX = 120 - 300 = -180, after first reporting the
		// start of tracking.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0);
		MotionEvent up = MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 120, 100, 0);
		hotspots.dispatchTouchEvent(down);
		hotspots.dispatchTouchEvent(up);
		assertEquals(Arrays.asList("a2.html", "start", "moved -180"), heard);
	}

	@Test
	public void historyRowHoldsACellPerItem() throws Exception {
		List<HistoryItem> items = new ArrayList<HistoryItem>();
		for (String pid : new String[] {"20261215", "20261214"}) {
			items.add(new HistoryItem(new JSONObject("{\"pid\":\"" + pid + "\",\"issue\":\"" + pid + "\",\"title\":\"t" + pid + "\"}")));
		}
		Drawable background = new ColorDrawable(0xFF8D6E63);
		HistoryRowView row = new HistoryRowView(activity, items, background);
		LinearLayout cells = (LinearLayout) row.findViewById(R.id.history_row_ll);
		assertSame(background, cells.getBackground());
		assertEquals(2, cells.getChildCount());
		assertEquals("t20261214", Fixture.text(cells.getChildAt(1), R.id.history_item_title));
	}

	/**
	 * A DOWN at x 200 followed by a MOVE to x 100 is a 100 px horizontal drag. The helper returns
	 * only whether the pager intercepted the MOVE.
	 */
	private static boolean takesDrag(MyViewPager pager) {
		pager.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
		return pager.onInterceptTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 100, 0));
	}

	@Test
	public void pagerLeavesDragsToItsPagesWhenTold() {
		MyViewPager pager = new MyViewPager(activity);
		// By default the pager takes the drag. After setTouchIntercept(false) it leaves the drag
		// to its pages.
		assertTrue(takesDrag(pager));
		pager.setTouchIntercept(false);
		assertFalse(takesDrag(pager));
	}
}
