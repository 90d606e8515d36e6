/*
 * MapView that passes a touch to the single-tap listener only when neither the map nor its
 * overlays consumed it; without a listener it behaves like a plain MapView.
 */
package cz.dordatra.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

/**
 * MapView, ktera preda listeneru jednoduchy dotyk, ktery neprevzala zadna overlay vrstva.
 * 
 */
public class TapControlledMapView extends MapView {

	private OnSingleTapListener singleTapListener;

	public TapControlledMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSingleTapListener(OnSingleTapListener singleTapListener) {
		this.singleTapListener = singleTapListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The map handles the event first; the listener only sees what is left, and its return
		// value becomes the result.
		boolean taken = super.onTouchEvent(ev);
		if (!taken && singleTapListener != null) {
			return singleTapListener.onSingleTap(ev);
		}
		return taken;
	}
}
