package com.valnozo.lib;

/**
 * An item of a control's menu: the id sent back when it is chosen and its label.
 */
public class MenuItem2 {
	public final int itemId;
	public String title;

	public MenuItem2(int itemId, String title) {
		this.itemId = itemId;
		this.title = title;
	}
}
