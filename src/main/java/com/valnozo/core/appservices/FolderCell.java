package com.valnozo.core.appservices;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class FolderCell extends Cell {
	public boolean contentFixed;
	
	/**
	 * Replaces the base attribute set rather than extending it. There is no id, parent or
	 * maxchild, and maxChildren is written as "size".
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
		return true;
	}
}
