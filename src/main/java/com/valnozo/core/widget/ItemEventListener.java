/*
 * Receives an item event with a boolean flag and a long payload, as ListSubviewBase2.dispatchEvent
 * sends them.
 */
package com.valnozo.core.widget;

public interface ItemEventListener {
    public void onItemEvent(int item, boolean key, long data);  
}
