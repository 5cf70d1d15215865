package com.valnozo.toolcore.collections.quadtree;

import com.valnozo.toolcore.poi.IPoi;

/**
 * Quadtree node that is an empty leaf, a leaf holding one point, or a branch with four children.
 */
public class QTNode {
	public static final int EMPTY = 0;    // empty leaf
	public static final int LEAF = 1;     // leaf with a point
	public static final int BRANCH = 2;   // node with 4 children

	int type = EMPTY;
	private QTNode opt_parent; 			// optional    
	private IPoi point;

	/**
	 * Bounds are fixed at construction. Use long to avoid int overflow on large coordinates.
	 */
	final long x;              // bounds of the node
	final long y;
	final long w;
	final long h;
	/**
	 * These stay null unless type is BRANCH.
	 */
	QTNode ne, nw, se, sw; // populated if type == BRANCH

	public QTNode(long x, long y, long w, long h, QTNode opt_parent) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.opt_parent = opt_parent;
	}

	public QTNode getParent() { return opt_parent; }
	
	public IPoi getPoint() { return point; }
	
	public void setParent( QTNode _p ) { opt_parent = _p; }
	
	/**
	 * Does not change type; callers must keep type consistent with the point.
	 */
	public void setPoint( IPoi _p ) { point = _p; }

}
