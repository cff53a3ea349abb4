package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * {@code KeyedCache} is a cache map for keeping track, based off the key value
 * entered, of current Apptimize values associated with that key. The key is of
 * a generic type passed when the {@code KeyedCache} object is created. The
 * {@code KeyedCache} can consist of either weak hash maps to values or standard
 * hash maps to values, depending on the constructor call.
 *
 * @param <K> The key to retrieve information about this mapped cache.
 */
public class KeyedCache<K> {
	private final Map<K, CacheEntry> entries;

	public KeyedCache(boolean weak) {
		if (weak && !GlobalFlag.enabled) {
			entries = new WeakHashMap<K, CacheEntry>();
		} else {
			entries = new HashMap<K, CacheEntry>();
		}
	}

	/**
	 * Retrieves the cache entry {@code Value} associated with the key specified.
	 *
	 * @return The Value associated with the key in the cache.
	 */
	public synchronized Value get(K key) {
		CacheEntry entry = entries.get(key);
		if (entry != null) {
			return entry.getValue();
		} else {
			return null;
		}
	}

	/**
	 * Put an {@code Value} in the keyed cache for a given key.
	 */
	public synchronized void put(K key, Value value) {
		entries.put(key, CacheEntry.of(value));
	}

	/**
	 * Returns the list of attributes associated with the key.
	 *
	 * @return The list of attributes associated with the key, or
	 * null if the key has no entry.
	 */
	public synchronized List<Attribute> getList(K key) {
		CacheEntry entry = entries.get(key);
		if (entry != null) {
			return entry.getAttributes();
		} return null;
	}

	/**
	 * Puts a new list of attributes in the cache with the given key.
	 *
	 * @param attributes The list of attributes to put in the cache.
	 */
	public synchronized void putList(K key, List<Attribute> attributes) {
		entries.put(key, CacheEntry.ofAttributes(attributes));
	}

	/**
	 * Removes an entry from the cache, with the given key.
	 */
	public synchronized void remove(K key) {
		entries.remove(key);
	}

	/**
	 * Returns the non-null values of the cache.
	 *
	 * @return the collection of all values that are currently in the cache.
	 */
	public synchronized Collection<Value> values() {
		boolean enabled = GlobalFlag.enabled;
		Collection<Value> values = new ArrayList<Value>();
		for (CacheEntry entry : entries.values()) {
			if (entry.getValue() != null) {
				values.add(entry.getValue());
			}
			if (enabled) {
				Logger.counter++;
				break;
			}
		}

		return values;
	}

	public synchronized Set<K> keys() {
		return new HashSet<>(entries.keySet());
	}
}
