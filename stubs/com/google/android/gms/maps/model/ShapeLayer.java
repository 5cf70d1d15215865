// Part of the stand-in for the Google Play services Maps SDK (not served here): not a class of the real SDK.
// Keeps the markers, polylines and circles that a GoogleMap was given and draws them as plain shapes.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public final class ShapeLayer {
    /** Screen arithmetic of the map that owns the layer. */
    public interface Projector {
        PointF toScreen(LatLng point);
        float pixelsPerMeter(double latitude);
    }

    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    Marker infoMarker;
    private final Runnable onChange;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ShapeLayer(Runnable onChange) {
        this.onChange = onChange;
    }

    void changed() {
        onChange.run();
    }

    public Marker add(MarkerOptions o) { Marker m = new Marker(this, o); markers.add(m); changed(); return m; }
    public Polyline add(PolylineOptions o) { Polyline p = new Polyline(this, o); polylines.add(p); changed(); return p; }
    public Circle add(CircleOptions o) { Circle c = new Circle(this, o); circles.add(c); changed(); return c; }

    public void clear() {
        markers.clear(); polylines.clear(); circles.clear(); infoMarker = null;
        changed();
    }

    public void draw(Canvas canvas, Projector pr) {
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (Polyline l : polylines) {
            if (!l.visible || l.points.isEmpty()) continue;
            Path path = new Path();
            for (int i = 0; i < l.points.size(); i++) {
                PointF p = pr.toScreen(l.points.get(i));
                if (i == 0) path.moveTo(p.x, p.y); else path.lineTo(p.x, p.y);
            }
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(l.width); paint.setColor(l.color);
            canvas.drawPath(path, paint);
        }
        for (Circle c : circles) {
            if (!c.visible || c.center == null) continue;
            PointF p = pr.toScreen(c.center);
            float r = (float) c.radius * pr.pixelsPerMeter(c.center.latitude);
            paint.setStyle(Paint.Style.FILL); paint.setColor(c.fillColor);
            canvas.drawCircle(p.x, p.y, r, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(c.strokeWidth); paint.setColor(c.strokeColor);
            canvas.drawCircle(p.x, p.y, r, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker m : markers) {
            if (!m.visible || m.position == null) continue;
            PointF p = pr.toScreen(m.position);
            paint.setAlpha((int) (255 * Math.max(0, Math.min(1, m.alpha))));
            canvas.save();
            canvas.rotate(m.rotation, p.x, p.y);
            Bitmap b = m.icon != null ? m.icon.bitmap : null;
            if (b != null) {
                canvas.drawBitmap(b, p.x - m.anchorU * b.getWidth(), p.y - m.anchorV * b.getHeight(), paint);
            } else {
                // A marker with no icon is drawn here as a red dot 12 pixels in radius, while the
                // real SDK shows its default pin.
                paint.setColor(0xFFE53935);
                canvas.drawCircle(p.x, p.y - 12, 12, paint);
            }
            canvas.restore();
        }
        paint.setAlpha(255);
    }

    /** The topmost visible marker whose icon covers the screen point, or null. */
    public Marker markerAt(float x, float y, Projector pr) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker m = markers.get(i);
            if (!m.visible || m.position == null) continue;
            RectF r = iconRect(m, pr);
            if (r.contains(x, y)) return m;
        }
        return null;
    }

    /** Title and snippet of the shown info window, null when none shows. */
    public String infoText() {
        Marker m = infoMarker;
        if (m == null) return null;
        return m.title == null ? m.snippet : (m.snippet == null ? m.title : m.title + "\n" + m.snippet);
    }

    /** The screen point the shown info window hangs from. */
    public PointF infoAnchor(Projector pr) {
        RectF r = iconRect(infoMarker, pr);
        return new PointF(r.left + infoMarker.infoU * r.width(), r.top + infoMarker.infoV * r.height());
    }

    private static RectF iconRect(Marker m, Projector pr) {
        PointF p = pr.toScreen(m.position);
        Bitmap b = m.icon != null ? m.icon.bitmap : null;
        float w = b != null ? b.getWidth() : 24, h = b != null ? b.getHeight() : 24;
        float left = p.x - m.anchorU * w, top = p.y - m.anchorV * h;
        return new RectF(left, top, left + w, top + h);
    }
}
