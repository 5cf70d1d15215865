/*
 * Callback that receives the owning tree and each visited node.
 */
package com.valnozo.toolcore.collections.quadtree;

public interface NodeVisitor {
    void visit(QuadTree tree, QuadNode node);
}
