package com.valnozo.toolcore.collections.quadtree;

/**
 * Single-method callback that receives a QTree and the QTNode passed as its parent.
 */
public interface QTFunc {
    public abstract void call(QTree node, QTNode parent);
};
