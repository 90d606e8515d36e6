package cz.dordatra.activity;

import android.view.MotionEvent;

/**
 * Listener for single taps.
 * 
 */
public interface OnSingleTapListener {

	/**
	 * Receives the event of one single tap, including its screen position.
	 */
	public boolean onSingleTap(MotionEvent e);

}
