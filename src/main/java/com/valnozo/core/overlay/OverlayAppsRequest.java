/*
 * Holds, in final fields, an apps list together with a replace-all flag and a key.
 */
package com.valnozo.core.overlay;

public class OverlayAppsRequest {
	public final OverlayAppsList apps;
	public final boolean replaceAll;
	public final String key;
	
	public OverlayAppsRequest(OverlayAppsList appsList, boolean replaceAll, String key) {
		apps = appsList;
		this.replaceAll = replaceAll;
		this.key = key;
	}
}
