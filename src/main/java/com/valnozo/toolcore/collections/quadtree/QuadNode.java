package com.valnozo.toolcore.collections.quadtree;

import com.valnozo.toolcore.poi.IPoi;

/**
 * A tree cell. A pointer node has all four children set, and a leaf holds one poi.
 */
public class QuadNode {
    /* the 4 children of this node */
    QuadNode southwest = null;
    QuadNode southeast = null;
    QuadNode northeast = null;
    QuadNode northwest = null;

    /* the point stored in a leaf node */
    private IPoi poi;

    /* origin (x1, y1) and size (x2, y2) of this node */
    final long x1, y1, x2, y2;

    /* determines the role of the node: 0 empty, 1 leaf, 2 pointer */
    int nodeType = 0;

    /**
     * The far edges are x1 + x2 and y1 + y2.
     */
    public QuadNode(long x1, long y1, long x2, long y2, QuadNode parent) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    public IPoi getPoi() {
        return poi;
    }

    public void setPoi(IPoi poi) {
        this.poi = poi;
    }
}
