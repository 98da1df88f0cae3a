/*
 * Keeps a list of values under each key, creating the list on the first add; every method locks
 * the instance. get returns the stored list itself, and remove leaves an emptied list in place, so
 * containsKey stays true.
 */
package com.beldetia.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** A map from each key to a list of values. */
public class ListMap<K, V> {
	protected final HashMap<K, List<V>> mMap = new HashMap<K, List<V>>();

	public synchronized void add(K key, V value) {
		List<V> list = mMap.get(key);
		if (list == null)
			mMap.put(key, list = new ArrayList<V>());
		list.add(value);
	}

	public synchronized void remove(K key, V value) {
		List<V> list = mMap.get(key);
		if (list != null)
			list.remove(value);
	}

	public synchronized boolean containsKey(K key) {
		return mMap.containsKey(key);
	}

	public synchronized List<V> get(K key) {
		return mMap.get(key);
	}
}
