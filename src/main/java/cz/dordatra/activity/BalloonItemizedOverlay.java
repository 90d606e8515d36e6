/*
 * Shows a details balloon above a tapped marker and passes taps on that balloon to onBalloonTap.
 * onTap first hides the balloons of every balloon overlay on the same MapView, so at most one
 * balloon is visible across them. It then records the tapped index and item, which the balloon's
 * click listener reads at click time. hideBalloon hides the view and stops it; onTap undoes both
 * before it sets new data.
 */
package cz.dordatra.activity;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

/**
 * Overlay vrstva, ktera po dotyku na polozku zobrazi nad ni balloon s podrobnostmi
 * (BalloonOverlayView).
 *
 * @param <Item> extends OverlayItem
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private MapView mapView;
	private BalloonOverlayView<Item> balloonView;
	private int balloonBottomOffset;
	private int currentFocusedIndex;
	private Item currentFocusedItem;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
		// Passed to the balloon view as its bottom offset; for example, a marker 40 pixels tall
		// gives 20.
		balloonBottomOffset = defaultMarker.getIntrinsicHeight() / 2;
	}

	/**
	 * Dotyk na balloon.
	 *
	 * @return true, pokud byl dotyk zpracovan
	 */
	protected boolean onBalloonTap(int index, Item item) {
		// The default handles nothing. The click listener in onTap ignores the returned value.
		return false;
	}

	@Override
	protected boolean onTap(int index) {
		hideAllBalloons();
		currentFocusedIndex = index;
		currentFocusedItem = getItem(index);
		if (balloonView == null) {
			// Created on the first tap only and reused for every later tap on this overlay.
			balloonView = new BalloonOverlayView<Item>(mapView.getContext(), balloonBottomOffset);
			balloonView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Reads the fields when the click happens, so it always reports the most
					// recently tapped item.
					onBalloonTap(currentFocusedIndex, currentFocusedItem);
				}
			});
		}
		// Removing before adding means the same view never gets a second parent; Android throws if
		// a view that already has a parent is added again.
		mapView.removeView(balloonView);
		balloonView.setVisibility(View.VISIBLE);
		balloonView.setStopped(false);
		balloonView.setData(currentFocusedItem);
		// BOTTOM_CENTER anchors the balloon's bottom middle at the item's geographic point.
		mapView.addView(balloonView, new MapView.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, currentFocusedItem.getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
		return true;
	}

	/**
	 * Skryje balloon a zastavi obnovovani jeho dat.
	 */
	public void hideBalloon() {
		if (balloonView != null) {
			balloonView.setStopped(true);
			balloonView.setVisibility(View.GONE);
		}
	}

	/**
	 * Skryje balloony vsech balloon vrstev mapy.
	 */
	public void hideAllBalloons() {
		for (Overlay overlay : mapView.getOverlays()) {
			if (overlay instanceof BalloonItemizedOverlay) {
				((BalloonItemizedOverlay<?>) overlay).hideBalloon();
			}
		}
		// Covers this overlay even when it is not yet in the map's overlay list; when it is in the
		// list, hiding it twice does no harm.
		hideBalloon();
	}
}
