/*
 * Adjusts a grid's column count to the RecyclerView it is attached to. On attach it computes a
 * count from the view's width; if the view has no width yet, a one-shot global layout listener
 * repeats the computation after layout and applies the result through setSpanCount. The view is
 * held only weakly between attach and detach.
 */
package com.welriro.alaash;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that, on tablets, picks the column count whose column width comes closest to
 * the screen width divided by the requested span count. On other devices the requested span count is kept.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Kept equal to the last count passed to setSpanCount; after an adjustment it holds the
	 * computed count, so a later recomputation searches upward from that value.
	 */
	protected int spanCount;
	/**
	 * Weak so the layout manager does not keep a detached view alive; cleared on detach.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}
	
	protected final int computeSpanCount(int pSpanCount) {
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			// Not attached: nothing to measure, so the requested count stands.
			return pSpanCount;
		} else if (recyclerView.getWidth() == 0) {
			// Not laid out yet: recompute the span count once the layout is done.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
			return pSpanCount;
		}
		Context context = recyclerView.getContext();
		if (ScreenUtils.isTablet(context)) {	
			// Calculate columns
			int currentWidth = recyclerView.getWidth();
			// Target column width, taken from the full screen width rather than the view's own
			// width.
			int desiredWidth = ScreenUtils.getScreenWidth(context) / pSpanCount;
			
			int bestDiff = Integer.MAX_VALUE;
			int lastDiff = Integer.MAX_VALUE;
			int currentDiff;
			int spanCount;
			int bestSpanCountSoFar = pSpanCount;
			// Tries pSpanCount through pSpanCount + 8 and stops as soon as the difference grows.
			// Example: desired 320 and width 2000 give diffs 180, 80, 13 for 4, 5 and 6 columns,
			// then 35 for 7, so 6 is returned.
			for (int i = 0; i < 9; i ++) {
				spanCount = pSpanCount + i;
				currentDiff = Math.abs(currentWidth / spanCount - desiredWidth);
				if (currentDiff < bestDiff) {
					bestSpanCountSoFar = spanCount;
					bestDiff = currentDiff;
				} else if (currentDiff > lastDiff) {
					return bestSpanCountSoFar;
				}
				lastDiff = currentDiff;
			}
			return bestSpanCountSoFar;
		} else {
			recyclerView.getWidth();
		}
		return pSpanCount;
	}
	
	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerViewRef = new WeakReference<RecyclerView>(view);
		// Uses the stored count as the starting point now that a view is available to measure.
		setSpanCount(computeSpanCount(spanCount));
	}
	
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}
	
	@Override
	public void setSpanCount(int pSpanCount) {
		super.setSpanCount(pSpanCount);
		// setSpanCount is also how SpanCountUpdater applies its result, so the field follows every
		// change.
		spanCount = pSpanCount;
	}
	
	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;
		
		public SpanCountUpdater(RecyclerView pRecyclerView) {
			recyclerView = pRecyclerView;
		}
		
		@Override
		public final void onGlobalLayout() {
			// Removes itself first so it runs only once; the older method name is needed below
			// Jelly Bean, where removeOnGlobalLayoutListener does not exist.
			View view = recyclerView;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
		}
		
	}

}
