/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps): a view that draws a plain
 * background (one colour for the map, another for satellite view) and its overlays over it, lays
 * out child views at their GeoPoints, and hands a single tap to its overlays, topmost first.
 * No tiles, no network.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
    static final int MAX_ZOOM = 21;

    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 1;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private boolean satellite;
    private float downX, downY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public boolean isSatellite() {
        return satellite;
    }

    public void setSatellite(boolean satellite) {
        this.satellite = satellite;
        invalidate();
    }

    /**
     * Does nothing here; the add-on shows its own zoom buttons when this is on.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    /**
     * Does nothing here, while the add-on draws traffic over the map.
     */
    public void setTraffic(boolean on) {
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public int getZoomLevel() {
        return zoom;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    /** Called by MapController when the centre or zoom changes. */
    void moved() {
        requestLayout();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(satellite ? Color.rgb(40, 70, 40) : Color.rgb(236, 232, 220));
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, true);
            overlay.draw(canvas, this, false);
        }
    }

    /**
     * A single tap goes to the overlays, topmost first, until one takes it; the event is
     * reported as not consumed when none does.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A drag never pans the map here, unlike the add-on; only a short tap reaches the
        // overlays.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                && Math.hypot(event.getX() - downX, event.getY() - downY) <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
            List<Overlay> copy = new ArrayList<Overlay>(overlays);
            for (int i = copy.size() - 1; i >= 0; i--) {
                if (copy.get(i).onTap(p, this)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
    }

    /** Each child stands with its bottom centre on its GeoPoint. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Projection projection = getProjection();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Point p = projection.toPixels(((LayoutParams) child.getLayoutParams()).point, null);
            int w = child.getMeasuredWidth();
            child.layout(p.x - w / 2, p.y - child.getMeasuredHeight(), p.x - w / 2 + w, p.y);
        }
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public static final int BOTTOM_CENTER = 81;
        final GeoPoint point;

        /**
         * The alignment is ignored here, so every child stands bottom-centre on its point; the
         * add-on places the child by it.
         */
        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.point = point;
        }
    }
}
