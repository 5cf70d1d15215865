/*
 * Implements the UlysseTool callbacks with empty bodies. It has no view, and it stores listeners
 * nowhere, so IMoveListener.onMovingDetected is never called from here. Only the night mode flag
 * is kept.
 */
package com.valnozo.core.tools;

import android.content.Context;
import android.view.View;

import com.valnozo.lib.UlysseTool;

public class MoveDetectorTool extends UlysseTool {

	private boolean nightMode = false;

	/**
	 * on moving detected listener
	 */
	public interface IMoveListener {
		/**
		 * Moving detected
		 * @param time  the starting date of detection
		 */
		public void onMovingDetected(long time);
	}

	public MoveDetectorTool(Context context) {
		super(context);
	}

	@Override
	public void setPause(boolean _freeze) {
;
	}

	@Override
	public void onProfileChanged() {
;
	}

	@Override
	public void onBeginProfileChange() {
;
	}

	@Override
	public void setCarMode(boolean _carMode) {
;
	}

	@Override
	public void setNightMode(boolean _nightMode) {
		nightMode  = _nightMode;
	}

	/**
	 * Returns null, which matches hasView returning false and getView returning null.
	 */
	@Override
	public View createView(Context context, int x, int y, int w, int h) {
		return null;
	}

	@Override
	public void attachView(View view) {
;
	}

	@Override
	public void detachView() {
;
	}

	@Override
	public void destroyView() {
;
	}

	@Override
	public boolean hasView() {
		return false;
	}

	@Override
	public View getView() {
		return null;
	}

	/**
	 * Force this tool to arm for the moving detection
	 */
	public void arm() {
		;
	}

	@Override
	public void oneSecUpdate() {
		;
	}

	/**
	 * Reports success but keeps no reference to the listener.
	 */
	public boolean addOnMovingDetectingListener(IMoveListener l) {
		return true;
	}

	public void removeOnMovingDetectingListener(IMoveListener l) {
		;
	}

	/**
	 * The value is dropped, so it has no effect on later behaviour.
	 */
	public void setMinimalAcceleration(float minimal_acceleration) {
		;
		
	}

	@Override
	public void setDeviceOrientation(int orientation) {
		;
	}
}
