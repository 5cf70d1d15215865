// Stand-in for com.google.android.gms.maps.MapView (Google Play services Maps SDK, not served here): draws
// the shapes of its GoogleMap as plain shapes on a plain background (no tiles), shows the info window of a
// marker as a text box, turns a tap into a marker or map click and a drag into a camera move.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
    private final GoogleMap map;
    private final TextView infoWindow;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        setWillNotDraw(false);
        map = new GoogleMap(this);
        infoWindow = new TextView(context);
        infoWindow.setBackgroundColor(0xFFFFFFFF);
        infoWindow.setTextColor(0xFF202020);
        infoWindow.setPadding(12, 6, 12, 6);
        infoWindow.setVisibility(GONE);
        addView(infoWindow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** The map is handed over on the main thread, after the current message, as the real SDK does. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(() -> callback.onMapReady(map));
    }

    /**
     * This stub ignores lifecycle calls; the real MapView must have them forwarded, starting with
     * onCreate, before it shows a map.
     */
    public void onCreate(Bundle savedInstanceState) {}
    public void onResume() {}
    public void onPause() {}
    public void onDestroy() {}
    public void onLowMemory() {}
    public void onSaveInstanceState(Bundle outState) {}

    void shapesChanged() {
        String text = map.layer.infoText();
        infoWindow.setVisibility(text == null ? GONE : VISIBLE);
        if (text != null && !text.contentEquals(infoWindow.getText())) infoWindow.setText(text);
        requestLayout();
        invalidate();
    }

    /** Like the real map, fills the room it is given (its surface matches the parent). */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.cameraChanged();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (infoWindow.getVisibility() == VISIBLE && map.layer.infoText() != null) {
            PointF a = map.layer.infoAnchor(map.getProjection());
            int w = infoWindow.getMeasuredWidth(), h = infoWindow.getMeasuredHeight();
            infoWindow.layout((int) a.x - w / 2, (int) a.y - h, (int) a.x - w / 2 + w, (int) a.y);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int type = map.mapType;
        canvas.drawColor(type == GoogleMap.MAP_TYPE_NONE ? 0xFFF0F0F0
                : type == GoogleMap.MAP_TYPE_SATELLITE || type == GoogleMap.MAP_TYPE_HYBRID ? 0xFF35452F : 0xFFE8E4D8);
        map.layer.draw(canvas, map.getProjection());
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        // Only one-finger taps and drags are handled here; other actions are swallowed, so the
        // pinch and double-tap zoom that the real map offers by default never happen.
        switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = lastX = x; downY = lastY = y; dragging = false;
            return true;
        case MotionEvent.ACTION_MOVE:
            dragging |= Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (dragging) {
                Projection p = map.getProjection();
                CameraPosition c = map.getCameraPosition();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                        p.fromScreenLocation(new Point((int) (getWidth() / 2 - x + lastX), (int) (getHeight() / 2 - y + lastY))),
                        c.zoom, c.tilt, c.bearing)));
                lastX = x; lastY = y;
            }
            return true;
        case MotionEvent.ACTION_UP:
            if (!dragging) tap(x, y);
            return true;
        default:
            return true;
        }
    }

    private void tap(float x, float y) {
        performClick();
        Projection p = map.getProjection();
        Marker m = map.layer.markerAt(x, y, p);
        if (m != null) {
            // When no listener consumes the click, this stub only opens the info window; the real
            // map also moves the camera to centre the marker.
            if (map.markerListener == null || !map.markerListener.onMarkerClick(m)) m.showInfoWindow();
        } else if (map.clickListener != null) {
            map.clickListener.onMapClick(p.fromScreenLocation(new Point((int) x, (int) y)));
        }
    }
}
