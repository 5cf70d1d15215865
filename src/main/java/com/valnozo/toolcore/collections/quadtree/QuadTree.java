package com.valnozo.toolcore.collections.quadtree;

import app.location.geo.BoundingBox;
import com.valnozo.toolcore.poi.IPoi;

import java.util.ArrayList;
import java.util.List;

/**
 * Point quadtree over E6 longitude and latitude. Each leaf holds exactly one point. A leaf that
 * receives a second point at other coordinates splits into four equal quadrants.
 */
public class QuadTree {
    private long minLongitude, minLatitude, maxLongitude, maxLatitude;
    private int pointCount = 0;
    private QuadNode root;

    public QuadTree(long minLongitude, long minLatitude, long maxLongitude, long maxLatitude) {
        this.minLongitude = minLongitude;
        this.minLatitude = minLatitude;
        this.maxLongitude = maxLongitude;
        this.maxLatitude = maxLatitude;
        root = new QuadNode(minLongitude, minLatitude, maxLongitude - minLongitude, maxLatitude - minLatitude, null);
    }

    /**
     * Turns an empty or leaf node into a leaf holding poi. A pointer node must never hold a point.
     */
    private static void storePoint(QuadNode node, IPoi poi) {
        if (node.nodeType == 2) { // pointer node
            throw new QuadTreeException("Can not set point for node of type POINTER");
        }
        node.nodeType = 1; // leaf node
        node.setPoi(poi);
    }

    /**
     * Returns the leaf whose point has exactly these coordinates. Returns null when the path ends
     * in an empty node or in a leaf with other coordinates.
     */
    public static QuadNode findNode(QuadNode node, long longitude, long latitude) {
        QuadNode Result = null;
        int nodeType = node.nodeType;
        if (nodeType != 0) {
            if (nodeType != 1) {
                if (nodeType == 2) { // pointer node
                    Result = findNode(selectChild(node, longitude, latitude), longitude, latitude);
                } else {
                    throw new QuadTreeException("Invalid nodeType");
                }
            } else if (node.getPoi().getLongitudeE6() == longitude && node.getPoi().getLatitudeE6() == latitude)
                Result = node;
        }
        return Result;
    }

    /**
     * Each midpoint is origin plus half the size, rounded up. With origin 0 and size 10 the midpoint
     * is 5, and a coordinate of 5 goes to the east or north child.
     */
    private static QuadNode selectChild(QuadNode node, long longitude, long latitude) {
        long halfWidth = node.x1 + (node.x2 + 1) / 2;
        long halfHeight = node.y1 + (node.y2 + 1) / 2;
        if (longitude < halfWidth) {
            if (latitude < halfHeight) {
                return node.southwest;
            }
            return node.northwest;
        }
        if (latitude < halfHeight)
            return node.southeast;

        return node.northeast;
    }

    /**
     * Returns true only when a new position was filled. A point with the same coordinates replaces
     * the stored one and returns false, so pointCount stays the same.
     */
    private static boolean insert(QuadNode node, IPoi point) {
        int nodeType = node.nodeType;

        if (nodeType == 0) //  The node is empty, simply insert as leaf/external node.
        {
            storePoint(node, point);
            return true;
        } else if (nodeType == 1) // The node is an leaf/external node.
        {
            if (node.getPoi().getLongitudeE6() == point.getLongitudeE6() && node.getPoi().getLatitudeE6() == point.getLatitudeE6()) {
                storePoint(node, point);
                return false;
            } else { // The node is already used by another POI.
                // After the split this node is a pointer, so the retry descends into a child. If
                // both points land in the same child, that child splits in turn.
                split(node);
                return insert(node, point);
            }
        } else if (nodeType == 2) // The node is an internal node.
        {
            QuadNode selected = selectChild(node, point.getLongitudeE6(), point.getLatitudeE6());
            return insert(selected, point);
        } else {
            throw new QuadTreeException("Invalid nodeType in parent");
        }
    }

    /**
     * Parameters come as min X, max Y, max X, min Y, which matches the callers. Edges that only
     * touch count as intersecting.
     */
    private boolean intersects(long searchMinX, long searchMaxY, long searchMaxX, long searchMinY, QuadNode node) {
        if (node.x1 <= searchMaxX &&
                node.x1 + node.x2 >= searchMinX &&
                node.y1 <= searchMaxY &&
                node.y1 + node.y2 >= searchMinY) {
            return true;
        }
        return false;
    }

    /**
     * Converts a leaf into a pointer with four half-size children, then reinserts the old point.
     * Odd sizes round the west and south half up, so size 5 gives children of size 3 and 2.
     */
    private static void split(QuadNode node) {
        IPoi nwpoi = node.getPoi();
        // The type must be pointer before the reinsert below, so that insert descends into a child
        // instead of treating this node as a leaf.
        node.setPoi(null);
        node.nodeType = 2; // pointer node

        // the x/y/width/height for each child of the current node
        long leftX = node.x1;
        long leftY = node.y1;
        long halfWidth = (node.x2 + 1) / 2;
        long halfHeight = (node.y2 + 1) / 2;

        // create 4 children for the current node
        node.southwest = new QuadNode(leftX, leftY, halfWidth, halfHeight, node);
        node.southeast = new QuadNode(leftX + halfWidth, leftY, node.x2 - halfWidth, halfHeight, node);
        node.northwest = new QuadNode(leftX, leftY + halfHeight, halfWidth, node.y2 - halfHeight, node);
        node.northeast = new QuadNode(leftX + halfWidth, leftY + halfHeight, node.x2 - halfWidth, node.y2 - halfHeight, node);

        // move the previously stored point into the matching child
        insert(node, nwpoi);
    }

    /**
     * A point outside the current bounds first grows the tree to the smallest box covering both,
     * and the tree is rebuilt before the insert.
     */
    public void add(final IPoi point) {
        final long longitudeE6 = point.getLongitudeE6();
        final long latitudeE6 = point.getLatitudeE6();

        QuadNode targetNode = root;

        // ensure the point fits within our allocated bounds
        if (longitudeE6 >= minLongitude && latitudeE6 >= minLatitude &&
                longitudeE6 <= maxLongitude && latitudeE6 <= maxLatitude) {
            targetNode = root;
        } else {
            // expand bounds
            expandBounds(Math.min(longitudeE6, minLongitude),
                    Math.min(latitudeE6, minLatitude),
                    Math.max(longitudeE6, maxLongitude),
                    Math.max(latitudeE6, maxLatitude));
            targetNode = root;
        }

        if (insert(targetNode, point)) {
            pointCount++;
        }
    }

    @Override
    public QuadTree clone() {
        QuadNode root = this.root;
        // The copy takes the root's extent, not the stored min and max fields. Here x2 and y2 are
        // far corners because the constructor expects maxima.
        final long x1 = root.x1, y1 = root.y1, x2 = root.x1 + root.x2, y2 = root.y1 + root.y2;
        final QuadTree copy = new QuadTree(x1, y1, x2, y2);
        forEachLeaf(this.root, new NodeVisitor() {
            @Override
            public void visit(QuadTree tree, QuadNode node) {
                copy.add(node.getPoi());
            }
        });
        return copy;
    }

    /**
     * Gets the value at the given point.
     * If there is no value at the given point, defaultValue will be
     * returned
     *
     * @param longitude    The longitude component of the point to test
     * @param latitude     The latitude component of the point to test
     * @param defaultValue The default value to return if no point exists
     * @return The value at the given point
     */
    public IPoi getPointAt(long longitude, long latitude, IPoi defaultValue) {
        QuadNode node = findNode(root, longitude, latitude);

        if (node != null) {
            return node.getPoi();
        }

        return defaultValue;
    }

    public BoundingBox getBounds() {
        return new BoundingBox(maxLatitude, minLongitude, minLatitude, maxLongitude);
    }

    public List<IPoi> getAllPoints() {
        final List<IPoi> points = new ArrayList<IPoi>();
        forEachLeaf(root, new NodeVisitor() {
            @Override
            public void visit(QuadTree tree, QuadNode node) {
                points.add(node.getPoi());
            }
        });
        return points;
    }


    /**
     * Visits every leaf under children that overlap the box. Leaves found may still lie outside
     * it, so callers filter them.
     */
    public void searchNodes(QuadNode node, NodeVisitor visitor, final long minLongitude, final long minLatitude, final long maxLongitude, final long maxLatitude) {
        int nodeType = node.nodeType;

        if (nodeType == 1) { //if node is a leaf
            visitor.visit(this, node);
        } else if (nodeType == 2) { // if node is a pointer
            if (intersects(minLongitude, maxLatitude, maxLongitude, minLatitude, node.southeast)) {
                searchNodes(node.southeast, visitor, minLongitude, minLatitude, maxLongitude, maxLatitude);
            }
            if (intersects(minLongitude, maxLatitude, maxLongitude, minLatitude, node.northeast)) {
                searchNodes(node.northeast, visitor, minLongitude, minLatitude, maxLongitude, maxLatitude);
            }
            if (intersects(minLongitude, maxLatitude, maxLongitude, minLatitude, node.northwest)) {
                searchNodes(node.northwest, visitor, minLongitude, minLatitude, maxLongitude, maxLatitude);
            }
            if (intersects(minLongitude, maxLatitude, maxLongitude, minLatitude, node.southwest)) {
                searchNodes(node.southwest, visitor, minLongitude, minLatitude, maxLongitude, maxLatitude);
            }

        }
    }

    /**
     * The bounds are exclusive, so a point lying exactly on any edge of the area is not returned.
     */
    public List<IPoi> getPointsInArea(final long minLongitude, final long minLatitude, final long maxLongitude, final long maxLatitude) {
        final List<IPoi> points = new ArrayList<IPoi>();
        searchNodes(root, new NodeVisitor() {

            @Override
            public void visit(QuadTree tree, QuadNode node) {
                IPoi point = node.getPoi();
                if (point.getLongitudeE6() > minLongitude && point.getLongitudeE6() < maxLongitude &&
                        point.getLatitudeE6() > minLatitude && point.getLatitudeE6() < maxLatitude) {
                    points.add(point);
                }
            }
        }, minLongitude, minLatitude, maxLongitude, maxLatitude);

        return points;
    }

    /**
     * Every point is reinserted under a new root before bounds and root change together in one
     * synchronized block. pointCount is left alone because these points are already counted.
     */
    public void expandBounds(long minLongitude, long minLatitude, long maxLongitude, long maxLatitude) {
        final QuadNode newRoot = new QuadNode(minLongitude, minLatitude, maxLongitude - minLongitude, maxLatitude - minLatitude, null);
        forEachLeaf(root, new NodeVisitor() {
            @Override
            public void visit(QuadTree tree, QuadNode node) {
                insert(newRoot, node.getPoi());
            }
        });

        synchronized (this) {
            this.minLongitude = minLongitude;
            this.minLatitude = minLatitude;
            this.maxLongitude = maxLongitude;
            this.maxLatitude = maxLatitude;
            root = newRoot;
        }
    }


    /**
     * Visits leaves depth-first in the order southeast, northeast, northwest, southwest. Empty
     * nodes are skipped.
     */
    public void forEachLeaf(QuadNode node, NodeVisitor visitor) {
        int nodeType = node.nodeType;

        if (nodeType == 1) //if node is a leaf
        {
            visitor.visit(this, node);
        } else if (nodeType == 2) // if node is a pointer
        {
            forEachLeaf(node.southeast, visitor);
            forEachLeaf(node.northeast, visitor);
            forEachLeaf(node.northwest, visitor);
            forEachLeaf(node.southwest, visitor);
        }
    }

}
