/*
 * Checks the span count that ColumnGridLayoutManager settles on for a RecyclerView laid out three
 * screen widths wide. An xlarge landscape configuration makes ScreenUtils.isTablet true, and there
 * the count comes from the screen width. A normal configuration keeps the requested count.
 */
package com.welriro.alaash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

	/** Lays out a RecyclerView three screens wide and returns the span count its manager settles on. */
	private static int spanCountOfTripleWidthList(int requested) {
		// A plain Activity hosts the list, so only the manager and the screen configuration affect
		// the result.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView list = new RecyclerView(activity);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, requested);
		list.setLayoutManager(manager);
		FrameLayout frame = new FrameLayout(activity);
		// The list is three screen widths wide and 400 pixels high.
		frame.addView(list, new FrameLayout.LayoutParams(3 * ScreenUtils.getScreenWidth(activity), 400));
		activity.setContentView(frame);
		// Idling the main looper runs the layout pass in which the manager picks its span count.
		shadowOf(Looper.getMainLooper()).idle();
		return manager.getSpanCount();
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onTabletPicksColumnsClosestToScreenWidthOverSpanCount() {
		// Desired column: screen / 2. Width 3 * screen fits that best with 6 columns.
		assertEquals(6, spanCountOfTripleWidthList(2));
	}

	@Test
	@Config(qualifiers = "normal")
	public void onPhoneKeepsRequestedSpanCount() {
		// A normal layout size is below SCREENLAYOUT_SIZE_LARGE, so isTablet is false and the
		// requested 2 is kept despite the wide list.
		assertEquals(2, spanCountOfTripleWidthList(2));
	}
}
