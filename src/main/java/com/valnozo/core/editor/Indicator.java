/*
 * Holds one movable marker centred at (x, y), with a box size, optional corner radii, a label and
 * a fill alpha, and answers whether a point falls on it. The shape code picks the hit rule: a
 * circle of the stored radius, or else the width-by-height box around the centre. move shifts the
 * centre, and copyFrom overwrites every field but the id with another indicator's values.
 */
package com.valnozo.core.editor;

public class Indicator {

    static final public int SHAPE_CIRCLE = 0;
    static final public int SHAPE_ROUND = 2;

    public final int id;
    public String label = null;
    public float x;
    public float y;
    public float width;
    public float height;
    public float cornerRadiusX;
    public float cornerRadiusY;

    protected float radius;

    public int alpha = 128;

    public int shape;

    public Indicator(int id, String label, int x, int y, int width, int height, int shape) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.cornerRadiusX = 0;
        this.cornerRadiusY = 0;
        this.shape = shape;
        this.label = label;
        // The int parameters divide as integers, so a 25 by 40 indicator gets radius 12, not 12.5.
        radius = Math.min(width, height)/2;
    }

    public Indicator(int id, String label, int x, int y, int width, int height, int crx, int cry) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.cornerRadiusX = crx;
        this.cornerRadiusY = cry;
        this.label = label;
        radius = Math.min(width, height);
        shape = SHAPE_ROUND;
    }

    public float getRadius() {
        return radius;
    }

    /**
     * Example: centre (100, 100), width 40 and height 20 give the box 80..120 by 90..110; as a
     * circle the radius is 10, so (108, 100) hits and (111, 100) misses.
     */
    public boolean hitTest(float px, float py) {
        if (shape == SHAPE_CIRCLE) {
            double distance = Math.sqrt((px - x) * (px - x) + (py - y) * (py - y));
            return radius >= distance;
        } else {
            return px >= x - width / 2 && px <= x + width / 2 && py >= y - height / 2 && py <= y + height / 2;
        }
    }

    public void move(float dx, float dy) {
        x += dx;
        y += dy;
    }

    public void copyFrom(Indicator indicator) {
        this.label = indicator.label;
        this.x = indicator.x;
        this.y = indicator.y;
        this.width = indicator.width;
        this.height = indicator.height;
        this.cornerRadiusX = indicator.cornerRadiusX;
        this.cornerRadiusY = indicator.cornerRadiusY;
        this.radius = indicator.radius;
        this.alpha = indicator.alpha;
        this.shape = indicator.shape;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }
}
