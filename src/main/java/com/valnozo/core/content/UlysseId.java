/*
 * Immutable identifier holding signature, uuid, device id, version and time. The typed constructor
 * is always valid; the string one parses version and time, and clears valid if either fails.
 */
package com.valnozo.core.content;

public class UlysseId {
	public final String signature;
	public final String uuid;
	public final String deviceId;
	public final int version;
	public final long time;

	public final boolean valid;
	
	public UlysseId(String signature, int version, String uuid, long time, String deviceId) {
		this.signature = new String(signature);
		this.uuid = new String(uuid);
		this.deviceId = new String(deviceId);
		this.version = version;
		this.time = time;
		valid = true;
	}
	public UlysseId(String signature, String version, String uuid, String time, String deviceId) {
		this.signature = new String(signature);
		this.uuid = new String(uuid);
		this.deviceId = new String(deviceId);
		int tmpVersion = 0;
		long tmpTime = 0;
		try {
			tmpVersion = Integer.parseInt(version);
			tmpTime = Long.parseLong(time);
		} catch (NumberFormatException ex) {
			valid = false;
			this.version = tmpVersion;
			this.time = 0L;
			return;
		}
		valid = true;
		this.version = tmpVersion;
		this.time = tmpTime;
	}
}
