/*
 * Folder node of the dashboard tree, with a size, a fixed flag and a content-fixed flag that
 * blocks adding or removing children through DashboardAdapter. serialize writes the attributes
 * that deserialize reads back; the item element around them is written and read by
 * DashboardAdapter.
 */
package com.valnozo.core.appservices;

import android.graphics.Bitmap;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class FolderNode extends CellNode {
	public static final String CELL_TYPE = "folder";

	protected static final String SIZE_ATT = "size";
	protected static final String CONTENT_FIXED_ATT = "content_fixed";
	
	public boolean isContentFixed = false;
	
	public FolderNode(int maxSize, boolean isFixed, boolean isContentFixed, Bitmap icon, String title) {
		super(maxSize, isFixed, title);
		this.isContentFixed = isContentFixed; 
		iconBitmap = icon;
		mCellType = CELL_TYPE;
	}

	
	/**
	 * Needs "fixed", "size", "content_fixed" and "sel" attributes; a missing one throws, which the
	 * reader turns into a null tree. Flags are true only for the exact lowercase text "true".
	 */
	public static CellNode deserialize(XmlPullParser parser) {
		String title = parser.getAttributeValue(null, "name");

		String strVal = parser.getAttributeValue(null, "fixed");
		boolean isFixed = strVal.equals("true");

		String iconFileName = parser.getAttributeValue(null, "icon");
		
		strVal = parser.getAttributeValue(null, SIZE_ATT);
		int size = Integer.valueOf(strVal);
		
		strVal = parser.getAttributeValue(null, CONTENT_FIXED_ATT);
		boolean isContentFixed = strVal.equals("true");
		
		CellNode res = new FolderNode(size, isFixed, isContentFixed, null, title);

		res.iconFileName = iconFileName;
		
		strVal = parser.getAttributeValue(null, "sel");
		res.selected = (strVal.equals("true")) ? true: false;
		return res;
	}

	/**
	 * Reports leavesNumber, the same value serialize writes as the size attribute.
	 */
	public int getFolderSize() {
		return leavesNumber;
	}

	/**
	 * Writes attributes only, so it must be called between the start and end tags opened by the
	 * caller; always returns true.
	 */
	public boolean serialize(XmlSerializer serializer) throws IOException {
		
		serializer.attribute("", "type", CELL_TYPE);
		
		serializer.attribute("", "name", title);
		serializer.attribute("", "fixed", String.valueOf(isFixed()));
		serializer.attribute("", "icon", iconFileName);
		serializer.attribute("", SIZE_ATT, String.valueOf(leavesNumber));
		serializer.attribute("", CONTENT_FIXED_ATT, String.valueOf(isContentFixed));
		serializer.attribute("", "sel", String.valueOf(selected));
		
		return true;
	}
}
