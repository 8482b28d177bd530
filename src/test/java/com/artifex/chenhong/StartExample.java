/*
 * Finds the launcher through the package manager's launch intent instead of naming an activity
 * class, and builds that class with the intent. It then waits until the grid shows a view for each
 * adapter item and the database holds at least one city, and prints each cell's city and title.
 */
package com.artifex.chenhong;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.artifex.mupdfdemo.db.DatabaseService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the manifest's launcher activity against the sample content and prints
 * the home grid, a cell a line.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Rule
	public Fixture fixture = new Fixture();

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.home_gridview);
		// The adapter is set after loading, so it is checked for null first. The grid is compared
		// with its adapter's count rather than a fixed number, so any sample content works.
		Fixture.waitUntil(() -> grid.getAdapter() != null && grid.getChildCount() == grid.getAdapter().getCount()
				&& !new DatabaseService(activity).getcityname().isEmpty());
		System.out.println("Home grid:");
		for (int i = 0; i < grid.getChildCount(); i++) {
			TextView city = (TextView) grid.getChildAt(i).findViewById(R.id.text);
			TextView title = (TextView) grid.getChildAt(i).findViewById(R.id.home_item_issue);
			System.out.println("  " + city.getText() + "  " + title.getText());
		}
	}
}
