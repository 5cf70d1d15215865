/*
 * Unchecked exception thrown by QuadTree when a node has an invalid type.
 */
package com.valnozo.toolcore.collections.quadtree;

public class QuadTreeException extends RuntimeException {
    public QuadTreeException(String message) {
        super(message);
    }
}
