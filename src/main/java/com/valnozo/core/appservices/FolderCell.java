package com.valnozo.core.appservices;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class FolderCell extends Cell {
	public boolean contentFixed;

	public FolderCell(String name, int size) {
		super(size);
		this.name = name;
		type = "folder";
	}

	/**
	 * Reads what writeXml writes. The id and parent place the folder's cells under it again.
	 */
	public static Cell fromXml(XmlPullParser parser) {
		FolderCell folder = new FolderCell(parser.getAttributeValue(null, "name"),
				Integer.valueOf(parser.getAttributeValue(null, "size")));
		folder.iconName = parser.getAttributeValue(null, "icon");
		folder.contentFixed = parser.getAttributeValue(null, "content_fixed").equals("true");
		folder.selected = parser.getAttributeValue(null, "sel").equals("true");
		folder.originalId = Long.valueOf(parser.getAttributeValue(null, "id"));
		folder.parentId = Long.valueOf(parser.getAttributeValue(null, "parent"));
		return folder;
	}

	/**
	 * Replaces the base attribute set rather than extending it. There is no maxchild:
	 * maxChildren is written as "size".
	 */
	@Override
	public boolean writeXml(XmlSerializer s) throws IOException {		
		s.attribute("", "type", "folder");
		s.attribute("", "name", name);
		s.attribute("", "fixed", String.valueOf(isFixed()));
		s.attribute("", "icon", iconName);
		s.attribute("", "size", String.valueOf(maxChildren));
		s.attribute("", "content_fixed", String.valueOf(contentFixed));
		s.attribute("", "sel", String.valueOf(selected));
		s.attribute("", "parent", String.valueOf(getParentId()));
		s.attribute("", "id", String.valueOf(id));
		return true;
	}
}
