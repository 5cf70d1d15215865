/*
 * Empty ListActivity subclass that adds no behaviour of its own.
 */
package com.valnozo.toolcore.bluetooth;

import android.app.ListActivity;

public class BtDevicesListActivity extends ListActivity { 
	
}
