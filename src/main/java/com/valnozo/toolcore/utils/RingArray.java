package com.valnozo.toolcore.utils;

/**
 * Fixed-capacity ring buffer: once full, each add overwrites the oldest item. Index 0 is the
 * oldest item kept.
 */
public class RingArray<T> {

	private final Object[] items;
	private int start = 0;
	private int count = 0;

	public RingArray(int capacity) {
		items = new Object[capacity];
	}

	public void add(T item) {
		items[(start + count) % items.length] = item;
		if (count < items.length)
			count++;
		else
			start = (start + 1) % items.length;
	}

	public void clear() {
		java.util.Arrays.fill(items, null);
		start = 0;
		count = 0;
	}

	/**
	 * @return the item at index (0 = oldest), or null when index is outside 0..size()-1
	 */
	@SuppressWarnings("unchecked")
	public T get(int index) {
		if (index < 0 || index >= count)
			return null;
		return (T) items[(start + index) % items.length];
	}

	public T getFirst() {
		return get(0);
	}

	public T getLast() {
		return get(count - 1);
	}

	public int size() {
		return count;
	}
}
