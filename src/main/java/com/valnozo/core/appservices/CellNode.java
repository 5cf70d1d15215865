/*
 * Builds a tree of nodes, each with an id from a shared counter that is unique within the process,
 * a title, icon data and an optional list of children capped by leavesNumber. Callers grow and
 * search the tree by id: getNode, addNode(node, index) and removeNode(long) walk it depth first,
 * while getNodeAt works on direct children only. Attaching a child records this node as its parent
 * and this node's id as its parentId. serialize writes a node's own fields as XML attributes.
 */
package com.valnozo.core.appservices;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class CellNode {

	public static final long	NO_ID = -1;
	public static final int MAX_LEAVES_PER_PAGE = 12;  
	
	public static final String CELL_TYPE = "cell";
	public static final String TYPE_ATT = "type";
	public static final String	NAME_ATT = "name";
	public static final String	FIXED_ATT = "fixed";
	public static final String	ICON_ATT = "icon";
	public static final String	PARENT_ATT = "parent";
	public static final String	MAX_CHILD_ATT = "maxchild";
	public static final String	CHILDREN_ATT = "nodes";
	public static final String	ID_ATT = "id";
	public static final String	IS_SELECTED = "sel";
	
	public long prevId;
	public String title;
	public Bitmap titleBitmap;
	public Bitmap iconBitmap; 
	public String iconFileName;
	public boolean selected; 

	/**
	 * Shared by every instance; ids start at 1, so they never equal NO_ID.
	 */
	private static idGen gen = new idGen(); 

	protected ArrayList<CellNode> nodes;
	public final long id;

	private long parentId;
	private CellNode parent;
	protected String mCellType;
	private boolean isFixed;
	
	protected int leavesNumber;
	
	private static class idGen {
		private long lastId;
		public idGen() {
			lastId = 0;
		}
		public long getId() {
			// Synchronized so that nodes built on different threads never get the same id.
			synchronized (this) {
				return ++lastId;
			}
		}
	}
	
	public CellNode() {
		leavesNumber = 0;
		title = "";
		titleBitmap = null;
		iconBitmap = null;
		iconFileName = "";
		selected = false;
		prevId = NO_ID;
		nodes = null;
		parent = null;
		parentId = NO_ID;
		isFixed = false;
		id = gen.getId();
		// Overwrites the NO_ID set above, so prevId starts equal to the node's own id.
		prevId = id;
		mCellType = CELL_TYPE;
	}

	public CellNode(boolean fixed, String nodeTitle) {
		leavesNumber = 0;
		title = "";
		titleBitmap = null;
		iconBitmap = null;
		iconFileName = "";
		selected = false;
		prevId = NO_ID;
		nodes = null;
		parent = null;
		parentId = NO_ID;
		isFixed = fixed;
		id = gen.getId();
		prevId = id;
		title = nodeTitle;
		mCellType = CELL_TYPE;
	}

	public CellNode(int number) {
		leavesNumber = 0;
		title = "";
		titleBitmap = null;
		iconBitmap = null;
		iconFileName = "";
		selected = false;
		prevId = NO_ID;
		// leavesNumber is the child cap checked in addNode; with a positive value the list is also
		// created here.
		leavesNumber = number;
		nodes = null;
		parent = null;
		parentId = NO_ID;
		isFixed = false;
		id = gen.getId();
		prevId = id;
		if (leavesNumber > 0) {
			nodes = new ArrayList<CellNode>(leavesNumber);
		}
		mCellType = CELL_TYPE;
	}

	public CellNode(int number, boolean fixed, String nodeTitle) {
		leavesNumber = 0;
		title = "";
		titleBitmap = null;
		iconBitmap = null;
		iconFileName = "";
		selected = false;
		prevId = NO_ID;
		leavesNumber = number;
		nodes = null;
		parent = null;
		parentId = NO_ID;
		isFixed = fixed;
		id = gen.getId();
		prevId = id;
		if (leavesNumber > 0) {
			nodes = new ArrayList<CellNode>(leavesNumber);
		}
		title = nodeTitle;
		mCellType = CELL_TYPE;
	}
	
	public static CellNode deserialize(XmlPullParser parser) {
		return null;
	}
	
	public boolean addNode(CellNode node) {
		// A node whose list was never created takes its first child without the cap check; after
		// that, size must stay below leavesNumber. With leavesNumber 0 one child is accepted and
		// the second refused; with 3, three are accepted.
		if (nodes == null) {
			nodes = new ArrayList<CellNode>(MAX_LEAVES_PER_PAGE);
		} else if (nodes.size() >= leavesNumber) {
			return false;
		}
		node.parent = this;
		node.parentId = this.id;
		nodes.add(node);
		return true;
	}
	
	/**
	 * Looks for the node whose id equals index, this node first and then the children depth first,
	 * and adds to it; returns false if no node matches or the match is full.
	 */
	public boolean addNode(CellNode node, long index) {
		if (index == id) {
			return addNode(node);
		}
		if (nodes == null)
			return false;
		for (CellNode childNode : nodes) {
			if (childNode.addNode(node, index))
				return true;
		}
		return false;
	}

	public void clear() {
		if (nodes == null) return;
		for (CellNode node : nodes) {
			node.clear();
		}
		nodes.clear();
	}
	
	public boolean execute(Context context, View parentView) {
		return true;
	}
	
	public String getCellType() {
		return mCellType;
	}
	
	/**
	 * Pre-order depth-first search below this node; this node's own id is never matched.
	 */
	public CellNode getNode(long index) {
		if (nodes == null)
			return null;
		for (CellNode node : nodes) {
			if (node.id == index) {
				return node;
			}
			CellNode childNode = node.getNode(index);
			if (childNode != null) {
				return childNode;
			}
		}
		return null;
	}

	public CellNode getNodeAt(int index) {
		if (nodes == null)
			return null;
		if (index < nodes.size() && index >= 0) {
			return nodes.get(index);
		}
		return null;
	}

	public ArrayList<CellNode> getNodes() {
		if (nodes == null)
			return null;
		// Shallow copy: callers may change the returned list, but the child nodes are shared.
		ArrayList<CellNode> nodesCopy = new ArrayList<CellNode>();
		nodesCopy.addAll(nodes);
		return nodesCopy;
	}

	public CellNode getParent() {
		return parent;
	}

	public long getParentId() {
		return parentId;
	}
	
	public boolean hasChildren() {
		if (nodes == null)
			return false;
		return nodes.size() != 0;
	}

	public boolean isFixed() {
		return isFixed;
	}
	
	/**
	 * Direct children are checked first and a match is returned; otherwise each subtree is
	 * searched and a deeper match is removed, but null is returned in that case.
	 */
	public CellNode removeNode(long index) {
		if (nodes == null)
			return null;
		int counter = 0;
		for (CellNode node : nodes) {
			if (node.id == index) {
				return nodes.remove(counter);
			}
			counter++;
		}
		for (CellNode node : nodes) {
			node.removeNode(index);
		}
		return null;
	}
	
	public boolean removeNode(CellNode node) {
		if (nodes == null)
			return false;
		// Matches by equals; the removed node's parent and parentId are left as they were.
		return nodes.remove(node);
	}
	
	public boolean serialize(XmlSerializer serializer) throws Exception {
		// Only this node's fields are written, not its children; the id and parentId attributes
		// carry the tree links.
		serializer.attribute("", NAME_ATT, title);
		serializer.attribute("", TYPE_ATT, getCellType());
		serializer.attribute("", FIXED_ATT, String.valueOf(isFixed()));
		serializer.attribute("", ICON_ATT, iconFileName);
		serializer.attribute("", PARENT_ATT, String.valueOf(parentId));
		serializer.attribute("", ID_ATT, String.valueOf(id));
		serializer.attribute("", MAX_CHILD_ATT, String.valueOf(leavesNumber));
		serializer.attribute("", IS_SELECTED, String.valueOf(selected));
		return true;
	}
	
	public int size() {
		if (nodes == null)
			return 0;
		return nodes.size();
	}
}
