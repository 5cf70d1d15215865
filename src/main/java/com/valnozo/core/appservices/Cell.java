/*
 * Node of a tree of launcher entries, each holding a name, icon and optional list of child cells.
 * Every constructor takes a fresh id from one shared, synchronized counter, so ids start at 1 and
 * are unique within the process; originalId starts equal to it and is set to the saved id on load.
 * addChild links child to parent, and addChildById, findById and removeChild walk the tree
 * depth-first by id. writeXml emits the attributes that ShortcutCell.fromXml reads back.
 */
package com.valnozo.core.appservices;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public class Cell {
	public long originalId = -1;
	public String name = "";
	public Bitmap icon = null;
	public String iconName = "";
	public boolean selected = false;
	
	/**
	 * Stays null until a child is added or a positive maxChildren is given; the getters treat null
	 * as no children.
	 */
	protected ArrayList<Cell> children = null;
	private Cell parent = null;
	/** Set by addChild, and by fromXml to the parent id that was saved. */
	long parentId = -1;
	private boolean fixed = false;
	protected int maxChildren = 0; 
	protected String type;
	public final long id;

	private static IdGenerator idGenerator = new IdGenerator();

	public Cell() {
	    this.id = idGenerator.next();
	    this.originalId = id;
	    type = "cell";
	}

	public Cell(boolean fixed, String name) {
	    this.id = idGenerator.next();
	    this.originalId = id;
		this.fixed = fixed;
		this.name = name;
		type = "cell";
	}

	public Cell(int maxChildren) {
	    this.id = idGenerator.next();
	    this.originalId = id;
		this.maxChildren  = maxChildren;
		if (maxChildren > 0)
			children = new ArrayList<Cell>(maxChildren);
		type = "cell";
	}

	public boolean launch(Context cnt, View sender) {
		return true;
	}

	/**
	 * Once the list exists, a child is refused with false when size has reached maxChildren, and
	 * its parent links are then left untouched.
	 */
	public boolean addChild(Cell child) {
		if (children == null)
			children = new ArrayList<Cell>(12);
		else 
		// if list is full, skip
			if (children.size() >= maxChildren)
				return false;							

		child.parent = this;
		child.parentId = this.id;
		children.add(child);
		return true;
	}

	/**
	 * Adds child under the cell whose id matches, checking this cell and then its descendants
	 * depth-first; stops at the first add that succeeds.
	 */
	public boolean addChildById(Cell child, long parentId) {
		if (parentId == this.id) {		
			return this.addChild(child);
		}

		if (children == null) 
			return false;
		
		for (Cell ch : children) {
			if (ch.addChildById(child, parentId))
				return true;
		}

		return false;
	}

	public void clear() {
		if (children == null)
			return;

		for (Cell cl : children) cl.clear();
		children.clear();
	}

	public String getType() {
		return type;	
	}

	/**
	 * Searches only descendants, not this cell itself, returning the first match in depth-first
	 * order.
	 */
	public Cell findById(long id) {
		if (children == null) 
			return null;

		for (Cell c:children) {
			if (c.id == id)
				return c;
			Cell cc = c.findById(id);
			if (cc != null) 
				return cc;
		}
		return null;
	}

	public Cell getChild(int pos) {
		if (children == null)
			return null;
		if (pos >= children.size() || pos < 0)
			return null;

		return children.get(pos);
	}

	public ArrayList<Cell> getChildren() {
		if (children == null)
			return null;
		// Returns a shallow copy, so callers can reorder or remove entries without changing this
		// cell's list.
		ArrayList<Cell> newChildren = new ArrayList<Cell>();
		newChildren.addAll(children);
		return newChildren;
	}

	public Cell getParent() {
		return parent;
	}

	public long getParentId() {
		return parentId;
	}

	public boolean isFixed() {
		return fixed;
	}

	public Cell removeChild(long childId) {
		if (children == null) 
			return null;

		int pos = 0;
		for (Cell c: children) {
			// Removes by index from the list being iterated; returning at once keeps the loop from
			// continuing after the change.
			if (c.id == childId) 
				return children.remove(pos);

			pos++;
		}

		// recursively try to remove child
		for (Cell c: children) {
			c.removeChild(childId);
		}

		return null;
	}

	public boolean writeXml(XmlSerializer s) throws Exception {
		// name
		s.attribute("", "name", this.name);
		// type
		s.attribute("", "type", this.getType());
		// fixed
		s.attribute("", "fixed", String.valueOf(this.isFixed()));
		// icon
		s.attribute("", "icon", iconName);
		// parent
		s.attribute("", "parent", String.valueOf(parentId));
		// id
		s.attribute("", "id", String.valueOf(id));
		// maxChildren
		s.attribute("", "maxchild", String.valueOf(maxChildren));
		// selected
		s.attribute("", "sel", String.valueOf(selected));

		return true;
	}

	public int getChildCount() {
		if (children == null)
			return 0;
		return children.size();
	}
   
    private static class IdGenerator {
        private long counter = 0;

        public long next() {
            synchronized (this) {
                counter += 1;
                return counter;
            }
        }
    }
}
