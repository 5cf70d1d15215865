/*
 * Receives a menu command as a menu id plus an item id.
 */
package com.valnozo.lib;

public interface ICommandSink {
	public void onMenuCommand(int menuId, int id);
}
