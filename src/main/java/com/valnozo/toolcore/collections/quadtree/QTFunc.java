package com.valnozo.toolcore.collections.quadtree;

/**
 * Single-method callback that receives a QuadTree and the QTNode passed as its parent.
 */
public interface QTFunc {
    public abstract void call(QuadTree node, QTNode parent);
};
