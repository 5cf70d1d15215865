/*
 * Callback that receives two integer values after they change together.
 */
package com.valnozo.lib;

public interface PairChangeListener {
	void onValuesChanged(int val1, int val2);
}
