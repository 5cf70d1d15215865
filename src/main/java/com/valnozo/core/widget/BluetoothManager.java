/*
 * Tracks the Bluetooth adapter's on/off state and asks the user to turn Bluetooth on at most once
 * per request. The singleton registers a receiver for adapter state broadcasts on the application
 * context. Each broadcast becomes a message that the handler turns into an update of state. The
 * static enableRequested flag is set by requestEnable and cleared on STATE_ON, on disable and on
 * unregister, so repeated requestEnable calls in between show no second dialog. On a device with
 * no adapter, nothing is registered and isEnabled returns false.
 */
package com.valnozo.core.widget;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class BluetoothManager {
	private static String TAG = "BluetoothManager";

	private static BluetoothAdapter adapter;
	private static BluetoothManager instance;
	private static Context appContext;
	private static Object lock = new Object();

	private static AtomicBoolean enableRequested = new AtomicBoolean(false);

	protected int state = BluetoothAdapter.STATE_OFF;
	private boolean registered = false;

	private BluetoothManager(Context context) {
		Log.d(TAG, "new Bluetooth Manager");
		// Keeping the application context means the receiver registration does not depend on the
		// lifetime of the caller's Activity.
		appContext = context.getApplicationContext();
		adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			appContext.registerReceiver(receiver, new IntentFilter(
					BluetoothAdapter.ACTION_STATE_CHANGED));
			registered = true;
		}

	}

	public static BluetoothManager getInstance(Context context) {
		synchronized (lock) {
			if (instance == null) {
				instance = new BluetoothManager(context);
			}
		}
		return instance;
	}

	protected class BluetoothStateChange {
		public int newState = BluetoothAdapter.STATE_OFF;

		public BluetoothStateChange(int state, int previous) {
			newState = state;
		}
	}

	private void onStateChanged(BluetoothStateChange msg) {
		state = msg.newState;
		if (state == BluetoothAdapter.STATE_ON) {
			// Reaching STATE_ON ends the pending request, so a later requestEnable can prompt
			// again if Bluetooth is switched off.
			enableRequested.getAndSet(false);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			BluetoothStateChange state = (BluetoothStateChange) msg.obj;
			onStateChanged(state);
		}

	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast is relayed through the handler, so state is written on the thread of
			// the looper the handler was created on.
			Message msg = handler.obtainMessage();
			msg.obj = new BluetoothStateChange(intent.getIntExtra(
					BluetoothAdapter.EXTRA_STATE,
					BluetoothAdapter.STATE_OFF), intent.getIntExtra(
					BluetoothAdapter.EXTRA_PREVIOUS_STATE,
					BluetoothAdapter.STATE_OFF));
			handler.sendMessage(msg);
		}
	};

	public void disable() {
		synchronized (this) {
			if (adapter != null) {
				if (adapter.isEnabled())
					adapter.disable();
				enableRequested.getAndSet(false);
			}
		}
	}

	public void requestEnable(Activity activity, int requestId) {
		synchronized (this) {
			if (!enableRequested.getAndSet(true)) {
				if (adapter != null && !adapter.isEnabled()) {
					Intent enableAction = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					activity.startActivityForResult(enableAction, requestId);
				}
			}
		}
	}

	public void unregister() {
		synchronized (this) {
			enableRequested.getAndSet(false);
			// The registered flag stops unregisterReceiver from being called twice, which Android
			// rejects with an IllegalArgumentException.
			if (registered) {
				appContext.unregisterReceiver(receiver);
			}
			registered = false;

		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			unregister();
		} catch (Exception e) {
		}
		super.finalize();
	}

	public boolean isEnabled() {
		if (adapter != null) {
			return adapter.isEnabled();
		}
		return false;
	}

}
