/*
 * Static helpers for null-tolerant equality tests, typed array copies, collection and map
 * bookkeeping, moving list elements by index, ordering objects by their position in a reference
 * list, and reading a JSON object into a map. Each method without an OrCreate suffix passes true
 * to its OrCreate variant. A null container is then replaced by a new ArrayList, HashSet or
 * HashMap, so the caller must keep the returned reference. moveElements and mapIndex use the same
 * remove-backwards-then-insert order, so mapIndex predicts where moveElements leaves an element.
 * Comparators turn a list into an element-to-position map through indexMap or indexMapBy.
 */
package com.calbetra.text;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataUtils  {
	private static final Logger logger = LoggerFactory.getLogger(DataUtils.class);

	/**
	 * Two nulls count as equal here, so isNotEqual(null, null) is false; a null x with a non-null
	 * y is unequal without equals being called.
	 */
	public static boolean isNotEqual(Object x, Object y) {
		return x == null && y != null || x != null && !x.equals(y);
	}
	
	public static boolean isEqual(Object x, Object y) {
		// The identity check covers the both-null and same-instance cases before equals is
		// consulted; a null x with a non-null y falls through to false.
		return x == y || x != null && x.equals(y);
	}

	public static <T> T firstNonNull(T a, T b) {
		return a != null ? a : b;
	}
	
	/**
	 * Shallow copy: the new array has clazz as its component type and holds the same element
	 * references as the source. Null input yields null.
	 */
	public static <T> T[] copyArray(T[] array, Class<T> clazz) {
		if (array == null) {
			return null;
		} else {
			T[] copy = newArray(clazz, array.length);
			System.arraycopy(array, 0, copy, 0, array.length);
			return copy;
		}
	}
	
	/**
	 * Null entries among the arrays are skipped in both passes, so concatArrays(String.class,
	 * {"a","b"}, null, {"c"}) gives {"a","b","c"} of length 3; only a null varargs array itself
	 * yields null.
	 */
	public static <T> T[] concatArrays(Class<T> clazz, T[]... arrays) {

		if (arrays == null) {
			return null;
		}
		// The first pass sums the lengths so the result is allocated once at its final size; pos
		// then tracks where the next array starts.
		int size = 0;
		for (T[] array : arrays) {
			if (array != null) {
				size += array.length;
			}
		}
		T[] result = newArray(clazz, size);
		int pos = 0;
		for (T[] array : arrays) {
			if (array != null) {
				System.arraycopy(array, 0, result, pos, array.length);
				pos += array.length;
			}
		}
		return result;
	}
	
	/**
	 * Array.newInstance builds an array whose runtime component type is clazz, which a generic T[]
	 * cannot be created as directly, so the cast matches the array actually created.
	 */
	public static <T> T[] newArray(Class<T> clazz, int size) {
		@SuppressWarnings("unchecked")
		T[] result = (T[]) Array.newInstance(clazz, size);
		return result;
	}
	
	/**
	 * Matching goes through isEqual, so a null item is found when the array holds a null element.
	 */
	public static <T,E extends T> boolean arrayContains(E[] array, T item) {
		if (array == null) {
			return false;
		}
		for (T t : array) {
			if (isEqual(t, item)) {
				return true;
			}
		}
		return false;
	}
	
	public static <T> boolean collectionContains(Collection<? extends T> coll, T item) {
		if (coll == null) {
			return false;
		}
		return coll.contains(item);
	}
	
	public static <K,V> boolean mapContainsKey(Map<K,V> map, K key) {
		if (map == null) {
			return false;
		}
		return map.containsKey(key);
	}
	
	/**
	 * A null map reports false even when no keys are asked for; a non-null map with no keys
	 * reports true.
	 */
	public static <K,V> boolean containsAllKeys(Map<K,V> map, K... keys) {
		if (map == null) {
			return false;
		}
		if (isEmptyArray(keys)) {
			return true;
		}
		for (K key : keys) {
			if (!map.containsKey(key)) {
				return false;
			}
		}
		return true;
	}
	
	public static <T> boolean containsAll(Collection<T> collection, Collection<T> items) {
		// A null or empty collection contains everything only when the items to check are
		// themselves null or empty.
		if (sizeOf(collection) == 0) {
			return sizeOf(items) == 0;
		}
		for (T item : items) {
			if (!collection.contains(item)) {
				return false;
			}
		}
		return true;
	}
	
	public static <T> boolean containsAny(Collection<T> collection, Collection<T> items) {
		if (sizeOf(collection) == 0) {
			return sizeOf(items) == 0;
		}
		for (T item : items) {
			if (collection.contains(item)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Uses isEqual, so isOneOf(null, "a", null) is true; with no values the answer is false.
	 */
	public static <T> boolean isOneOf(T item, T... values) {
		if (isEmptyArray(values)) {
			return false;
		}
		for (T value : values) {
			if (isEqual(value, item)) {
				return true;
			}
		}
		return false;
	}
	
	public static <T> boolean removeItem(Collection<T> collection, T item) {
		if (collection != null) {
			return collection.remove(item);
		} else {
			return false;
		}
	}
	
	public static int sizeOf(Collection<?> collection) {
		return collection == null ? 0 : collection.size();
	}

	public static <T> int lengthOf(T[] values) {
		return values == null ? 0 : values.length;
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.size() == 0;
	}
	
	public static <T> boolean isEmptyArray(T[] values) {
		return values == null || values.length == 0;
	}
	
	public static boolean isEmptyMap(Map<?, ?> map) {
		return map == null || map.size() == 0;
	}
	
	public static <K,V> V getValue(Map<K, V> map, K key) {
		return getOrDefault(map, key, null);
	}

	/**
	 * Falls back to defaultValue for a null map, a null key, an absent key, or a key mapped to
	 * null, since firstNonNull cannot tell the last two apart.
	 */
	public static <K,V> V getOrDefault(Map<K, V> map, K key, V defaultValue) {
		if (map == null || key == null) {
			return defaultValue;
		}
		return firstNonNull(map.get(key), defaultValue);
	}
	
	/** Swaps the elements at the indices idx1 and idx2 in the given List */
	public static <T> void swap(List<T> list, int idx1, int idx2) {
		Collections.swap(list, idx1, idx2);
	}
	
	/** Moves the elements at the indices in {@code from} to the indices in {@code to}.
	 * The lists {@code from} and {@code to} should have the same size.
	 */
	public static <T> void moveElements(List<T> list, List<Integer> from, List<Integer> to) {
		if (list == null || from == null || to == null) {
			return;
		}
		// A size mismatch is only logged; the move still runs afterwards.
		if (from.size() != to.size()) {
			logger.error("The indices-lists 'from' and 'to' must have the same size. Sizes found: {} (from), {} (to)", 
					from.size(), to.size());
		}
		List<T> temp = new ArrayList<T>(from.size());
		// Removing from the highest position down keeps the positions still to be removed valid
		// when from is ascending, and inserting at index 0 leaves temp in the order of from.
		// Example: list [A,B,C,D,E], from [1,3], to [0,1]: D then B are removed, temp is [B,D],
		// list is [A,C,E].
		for (int i = from.size()-1; i >= 0; i--) {	// removed backwards, matching #mapIndex(int,List,List)
			temp.add(0,list.remove(from.get(i).intValue()));
		}
		// Insertions run in the order of to, each index counted in the list as it stands after
		// earlier insertions; continuing the example, B at 0 then D at 1 gives [B,D,A,C,E].
		for (int i = 0; i < to.size(); i++) {
			list.add(to.get(i),temp.get(i));
		}
	}
	
	/** Maps an index for the following steps:
	 * <ol>
	 * <li>remove items from the list at the indices in {@code fromIndices}
	 * <li>insert the items at the indices in {@code toIndices}
	 * </ol>
	 */
	public static int mapIndex(int index, List<Integer> fromIndices, List<Integer> toIndices) {
		// An index that was itself moved maps straight to its paired target index; indexOf
		// compares against the boxed int.
		int idx = fromIndices.indexOf(index);
		if (idx >= 0) {
			return toIndices.get(idx);
		}
		
		// Walk the "from" list backwards and then the "to" list (see moveElements)
		
		for (int i = fromIndices.size() - 1; i >= 0; i--) {
			int at = fromIndices.get(i);
			if (at < index) {
				index--;
			}
		}
		for (int i = 0; i < toIndices.size(); i++) {
			int at = toIndices.get(i);
			if (at <= index) {
				index++;
			}
		}
		return index;
	}

	/** Generates a list of integers between {@code from} and {@code to}, both inclusive. */
	public static List<Integer> range(int from, int to) {
		// An empty list results when from is greater than to.
		List<Integer> range = new ArrayList<Integer>();
		for (int index = from; index <= to; index++) {
			range.add(index);
		}
		return range;
	}
	
	/** Returns the last element of the given list if it is not empty. Otherwise returns {@code null}. */
	public static <T> T lastElement(List<T> elements) {
		return isEmpty(elements) ? null : elements.get(elements.size()-1);
	}
	
	/**
	 * Walks the whole iterable, so it works without positional access; the result is null for a
	 * null or empty iterable and also when the last element is null.
	 */
	public static <T> T lastOf(Iterable<T> elements) {
		if (elements == null) {
			return null;
		}
		T result = null;
		for (T e : elements) {
			result = e;
		}
		return result;
	}

	public static <T> boolean isValidIndex(int index, List<T> values) {
		return values != null && index >= 0 && index < values.size();
	}
	
	/**
	 * Each item is weighted by a growing power of 31, the first by 1, so (a, b) gives hash(a) +
	 * 31*hash(b); a null item counts as 1 and int overflow wraps silently. Null or no items give
	 * 0.
	 */
	public static int hashCodeOf(Object... items) {
		if (isEmptyArray(items)) {
			return 0;
		} else {
			int result = 0;
			int factor = 1;
			for (Object item : items) {
				int hashCode = item == null ? 1 : item.hashCode();
				result += hashCode * factor;
				factor *= 31;
			}
			return result;
		}
	}
	
	/**
	 * Maps each element to its position in iteration order; for a duplicate the later put
	 * overwrites, so the last occurrence's position wins.
	 */
	public static <R> Map<R,Integer> indexMap(Iterable<R> list) {
		Map<R,Integer> result = new HashMap<R,Integer>();
		int i = 0;
		for (R e : list) {
			result.put(e, i++);
		}
		return result;
	}
	
	/**
	 * Same as indexMap but keyed by what keyExtractor returns for each element, so elements
	 * sharing a key keep only the last position.
	 */
	public static <R,I> Map<I,Integer> indexMapBy(Iterable<R> list, KeyExtractor<R,I> keyExtractor) {
		Map<I,Integer> result = new HashMap<I,Integer>();
		int i = 0;
		for (R e : list) {
			result.put(keyExtractor.get(e), i++);
		}
		return result;
	}
	
	public static <T,R> Comparator<T> indexComparator(final Map<R,Integer> indexMap, final KeyExtractor<T,R> extractor) {
		return indexComparatorWithLogging(indexMap, extractor, null, null);
	}
	
	/**
	 * The comparator ranks elements by the index their extracted key has in indexMap. Elements
	 * with a null key sort after all others, then elements whose key is absent from the map, and
	 * two such elements compare as 0. The formats only drive logging: missingKeyFormat receives
	 * the element, missingIndexFormat the element and its key, each through String.format; a null
	 * format turns that logging off.
	 */
	public static <T,R> Comparator<T> indexComparatorWithLogging(final Map<R,Integer> indexMap, 
			final KeyExtractor<T,R> extractor, final String missingKeyFormat, final String missingIndexFormat) {
		return new Comparator<T>() {
			
			@Override
			public int compare(T o1, T o2) {
				R key1 = extractor.get(o1);
				R key2 = extractor.get(o2);
				if (key1 == null) {
					if (missingKeyFormat != null) {
						logger.error("#getComparator: {}", String.format(missingKeyFormat, String.valueOf(o1)));
					}
					// When both keys are null only o1 is logged, and the pair compares as equal.
					return key2 == null ? 0 : 1;
				}
				if (key2 == null) {
					if (missingKeyFormat != null) {
						logger.error("#getComparator: {}", String.format(missingKeyFormat, String.valueOf(o2)));
					}
					return -1;
				}
				Integer idx1 = indexMap.get(key1);
				Integer idx2 = indexMap.get(key2);
				if (idx1 == null) {
					if (missingIndexFormat != null) {
						logger.error("#getComparator: {}", String.format(missingIndexFormat, String.valueOf(o1), String.valueOf(key1)));
					}
					return idx2 == null ? 0 : 1;
				}
				if (idx2 == null) {
					if (missingIndexFormat != null) {
						logger.error("#getComparator: {}", String.format(missingIndexFormat, String.valueOf(o2), String.valueOf(key2)));
					}
					return -1;
				}
				return idx1.compareTo(idx2);
			}
		};
	}
	
	public static <T,R> Comparator<T> comparatorFor(Iterable<R> list, 
			KeyExtractor<T,R> extractor) {
		return comparatorForWithLogging(list, extractor, null, null);
	}
	
	/**
	 * The index map is built once here from list, so later changes to list do not reach the
	 * returned comparator.
	 */
	public static <T,R> Comparator<T> comparatorForWithLogging(Iterable<R> list, 
			KeyExtractor<T,R> extractor, final String missingKeyFormat, final String missingIndexFormat) {
		Map<R, Integer> indexMap = indexMap(list);
		return indexComparatorWithLogging(indexMap, extractor, missingKeyFormat, missingIndexFormat);
	}
	
	public static <T,R,I> Comparator<T> comparatorByKeys(Iterable<R> list, KeyExtractor<R,I> keyExtractor,
			KeyExtractor<T,I> extractor) {
		return comparatorByKeysWithLogging(list, keyExtractor, extractor, null, null);
	}

	/**
	 * Positions come from applying keyExtractor to the reference list, while extractor pulls the
	 * same kind of key from the objects being sorted.
	 */
	public static <T,R,I> Comparator<T> comparatorByKeysWithLogging(Iterable<R> list, KeyExtractor<R,I> keyExtractor,
			KeyExtractor<T,I> extractor, String missingKeyFormat, String missingIndexFormat) {
		Map<I, Integer> indexMap = indexMapBy(list, keyExtractor);
		return indexComparatorWithLogging(indexMap, extractor, missingKeyFormat, missingIndexFormat);
	}

	/**
	 * A null list gives null; an out-of-range idx on a non-null list throws as List.remove does.
	 */
	public static <T> T removeAt(List<T> list, int idx) {
		if (list != null) {
			return list.remove(idx);
		} else {
			return null;
		}
	}
	
	public static <T> List<T> addToList(List<T> list, T item) {
		return addToListOrCreate(list, item,true);
	}
	
	/**
	 * With createList false a null list stays null and the item is not added; otherwise the
	 * returned list holds the item and may be a new instance.
	 */
	public static <T> List<T> addToListOrCreate(List<T> list, T item, boolean createList) {
		if (list == null) {
			if (createList) {
				list = new ArrayList<T>();
			} else {
				return null;
			}
		}
		list.add(item);
		return list;
	}

	public static <T1,T2 extends T1> List<T1> addAllToList(List<T1> items1, Collection<T2> items2) {
		return addAllToListOrCreate(items1, items2,true);
	}
	
	/**
	 * When items2 is null or empty nothing happens and items1 is returned as given, even if it is
	 * null, so no list is created in that case.
	 */
	public static <T1,T2 extends T1> List<T1> addAllToListOrCreate(List<T1> items1, Collection<T2> items2, boolean createList) {
		if (!isEmpty(items2)) {
			if (items1 == null) {
				if (createList) {
					items1 = new ArrayList<T1>();
				} else {
					return null;
				}
			}
			items1.addAll(items2);
		} 
		return items1;
	}
	
	public static <T1,T2 extends T1> List<T1> addArrayToList(List<T1> list, T2[] array) {
		return addArrayToListOrCreate(list, array, true);
	}
	
	/**
	 * A null or empty array leaves list untouched and possibly null, as in addAllToListOrCreate.
	 */
	public static <T1,T2 extends T1> List<T1> addArrayToListOrCreate(List<T1> list, T2[] array, boolean createList) {
		if (!isEmptyArray(array)) {
			if (list == null) {
				if (createList) {
					list = new ArrayList<T1>();
				} else {
					return null;
				}
			}
			for (T1 t : array) {
				list.add(t);
			}
		} 
		return list;
	}
	
	public static <T> Set<T> addToSet(Set<T> set, T item) {
		return addToSetOrCreate(set, item,true);
	}
	
	public static <T> Set<T> addToSetOrCreate(Set<T> set, T item, boolean createSet) {
		if (set == null) {
			if (createSet) {
				set = new HashSet<T>();
			} else {
				return null;
			}
 		}
		set.add(item);
		return set;
	}

	public static <T1,T2 extends T1> Set<T1> addAllToSet(Set<T1> items1, Collection<T2> items2) {
		return addAllToSetOrCreate(items1, items2, true);
	}
	
	public static <T1,T2 extends T1> Set<T1> addAllToSetOrCreate(Set<T1> items1, Collection<T2> items2, boolean createSet) {
		if (!isEmpty(items2)) {
			if (items1 == null) {
				if (createSet) {
					items1 = new HashSet<T1>();
				} else {
					return null;
				}
			}
			items1.addAll(items2);
		} 
		return items1;
	}
	
	public static <K,V> Map<K,List<V>> putInListMap(Map<K,List<V>> map, K key, V value) {
		return putInListMapOrCreate(map, key, value,true);
	}
	
	/**
	 * A missing or null-valued entry for key gets a fresh ArrayList before the value is appended,
	 * so repeated values under one key are all kept in insertion order.
	 */
	public static <K,V> Map<K,List<V>> putInListMapOrCreate(Map<K,List<V>> map, K key, V value, boolean createMap) {
		if (map == null) {
			if (createMap) {
				map = new HashMap<K, List<V>>();
			} else {
				return null;
			}
		}
		List<V> list = map.get(key);
		if (list == null) {
			list = new ArrayList<V>();
			map.put(key, list);
		}
		list.add(value);
		return map;
	}
	
	public static <K,V> Map<K,Set<V>> putAllInSetMap(Map<K,Set<V>> map, K key, 
			Collection<V> values) {
		return putAllInSetMapOrCreate(map, key, values, true);
	}
	
	/**
	 * The map and the per-key set are created only when values is non-empty, so an empty values
	 * collection never stores an empty set under key.
	 */
	public static <K,V> Map<K,Set<V>> putAllInSetMapOrCreate(Map<K,Set<V>> map, K key, 
			Collection<V> values, boolean createMap) {
		if (!isEmpty(values)) {
			if (map == null) {
				if (createMap) {
					map = new HashMap<K, Set<V>>();
				} else {
					return null;
				}
			}
			Set<V> set = map.get(key);
			if (set == null) {
				set = new HashSet<V>();
				map.put(key, set);
			}
			set.addAll(values);
		} 
		return map;
	}
	
	public static <K,V> Map<K,Set<V>> putInSetMap(Map<K,Set<V>> map, K key, V value) {
		return putInSetMapOrCreate(map,key, value, true);
	}
	
	public static <K,V> Map<K,Set<V>> putInSetMapOrCreate(Map<K,Set<V>> map, K key, V value, 
			boolean createMap) {
		if (map == null) {
			if (createMap) {
				map = new HashMap<K, Set<V>>();
			} else {
				return null;
			}
		}
		// The local named list holds a HashSet, so the same value added twice under one key is
		// stored once.
		Set<V> list = map.get(key);
		if (list == null) {
			list = new HashSet<V>();
			map.put(key, list);
		}
		list.add(value);
		return map;
	}
	
	public static <K1,K2,V> Map<K2,V> getInnerMap(Map<K1,Map<K2,V>> map, K1 key) {
		return getInnerMapOrCreate(map, key, true);
	}
	
	/**
	 * A null outer map yields null whatever createMap says; with createMap false an absent key
	 * yields null instead of a new inner map being stored.
	 */
	public static <K1,K2,V> Map<K2,V> getInnerMapOrCreate(Map<K1,Map<K2,V>> map, K1 key, 
			boolean createMap) {
		if (map == null) {
			return null;
		}
		Map<K2,V> result = map.get(key);
		if (result == null && createMap) {
			result = new HashMap<K2, V>();
			map.put(key, result);
		}
		return result;
	}

	public static <T> void addAllFrom(Collection<T> collection, Iterable<? extends T> values) {
		if (values == null) {
			return;
		}
		for (T t : values) {
		    collection.add(t);
		}
	}
	
	public static <K,V> void removeKeys(Map<K,V> map, Iterable<K> keys) {
		if (keys == null) {
			return;
		}
		for (K key : keys) {
		    map.remove(key);
		}
	}
	
	public static <K,V> void removeKeysArray(Map<K,V> map, K[] keys) {
		if (isEmptyArray(keys)) {
			return;
		}
		for (K key : keys) {
		    map.remove(key);
		}
	}
	
	public static <K,V> Map<K,V> putOrCreate(Map<K, V> map, K key, V value) {
		if (map == null) {
			map = new HashMap<K,V>();
		}
		map.put(key, value);
		return map;
	}

	/**
	 * A null value removes the key rather than storing null, and a null map then stays null; a
	 * non-null value creates the map when needed.
	 */
	public static <K,V> Map<K,V> putOrRemove(Map<K, V> map, K key, V value) {
		if (value == null) {
			if (map != null) {
				map.remove(key);
			}
			return map;
		} else {
			if (map == null) {
				map = new HashMap<K,V>();
			}
			map.put(key, value);
			return map;
		}
	}
	
	public static <T> List<T> clearList(List<T> list) {
		return clearListOrCreate(list, true);
	}
	
	/**
	 * An existing list is cleared in place and returned, so other holders of that reference see it
	 * emptied.
	 */
	public static <T> List<T> clearListOrCreate(List<T> list, boolean createList) {
		if (list == null) {
			if (createList) {
				list = new ArrayList<T>();
			} else {
				return null;
			}
		} else {
			list.clear();
		}
		return list;
	}
	
	public static <T> Set<T> clearSet(Set<T> set) {
		return clearSetOrCreate(set, true);
	}
	
	public static <T> Set<T> clearSetOrCreate(Set<T> set, boolean createSet) {
		if (set == null) {
			if (createSet) {
				set = new HashSet<T>();
			} else {
				return null;
			}
		} else {
			set.clear();
		}
		return set;
	}
	
	public static <K,V> Map<K,V> clearMap(Map<K,V> map) {
		return clearMapOrCreate(map, true);
	}
	
	public static <K,V> Map<K,V> clearMapOrCreate(Map<K,V> map, boolean createMap) {
		if (map == null) {
			if (createMap) {
				map = new HashMap<K,V>();
			} else {
				return null;
			}
		} else {
			map.clear();
		}
		return map;
	}

	/** Returns the first index of the given item in the given collection.
	 * Uses {@link DataUtils#isEqual} to compare.
	 * 
	 * @returns -1 if the object wasn't found. */
	public static <T> int indexOfItem(Collection<T> c, T item) {
		if (!isEmpty(c)) {
			int i = 0;
			// The position counts iteration order of the collection.
			for (T t: c) {
				if (isEqual(t,item)) {
					return i;
				}
				i++;
			}
		}
		return -1;
	}

	/** Returns the first index of the given key in the given collection.
	 * Uses {@link DataUtils#isEqual} to compare the keys.
	 * 
	 * @returns -1 if the object wasn't found. */
	public static <T, R> int indexOfByKey(Collection<T> c, R key, KeyExtractor<T, R> keyExtractor) {
		if (!isEmpty(c)) {
			int i = 0;
			for (T t: c) {
				// A null element matches only a null key, and the extractor is never called on a
				// null element.
				if ( (t == null && key == null 
						|| t != null && isEqual(keyExtractor.get(t), key))) {
					return i;
				}
				i++;
			}
		}
		return -1;
	}
	
	
	/**
	 * Wraps as a read-only view: a null argument stays null, and changes to the underlying
	 * collection remain visible through the result.
	 */
	public static <T> Collection<T> unmodifiableCollection(Collection<? extends T> c) {
		return c == null ? null : Collections.unmodifiableCollection(c);
	}
	
	public static <T> List<T> unmodifiableList(List<? extends T> c) {
		return c == null ? null : Collections.unmodifiableList(c);
	}

	public static <T> Set<T> unmodifiableSet(Set<? extends T> c) {
		return c == null ? null : Collections.unmodifiableSet(c);
	}
	
	public static <K,V> Map<K,V> unmodifiableMap(Map<? extends K, ? extends V> map) {
		return map == null ? null : Collections.unmodifiableMap(map);
	}
	
	/**
	 * Inserts only when a position was found and returns that position, or -1 when nothing was
	 * inserted.
	 */
	public static <T> int insertNear(List<? extends T> sourceReference, List<T> target, T insertNode) {
		int idx = findInsertIndex(sourceReference, target, insertNode);
		if (idx >= 0) {
			target.add(idx, insertNode);
		}
		return idx;
	}
	
	public static <T> int findInsertIndex(List<? extends T> sourceReference, List<T> target, T insertNode) {
		// The nearest earlier neighbour of insertNode in sourceReference that also occurs in
		// target wins and the insert goes right after it; failing that, the nearest later
		// neighbour present in target, and the insert goes right before it. Example: source
		// [A,B,C,D], target [A,D], insertNode C: B is absent, A is at 0, so the result is 1.
		int sourceIndex = sourceReference.indexOf(insertNode);
		
		int idx = -1;
		boolean insertBehindFound = false;
		// If insertNode is not in sourceReference, sourceIndex is -1, this loop does nothing and
		// the forward loop scans sourceReference from its start.
		for (int i = sourceIndex - 1; i >= 0; i--) {
			idx = target.indexOf(sourceReference.get(i));
			if (idx >= 0) {
				insertBehindFound = true;
				break;
			}
		}
		if (idx < 0) {
			for (int i = sourceIndex + 1; i < sourceReference.size(); i++) {
				idx = target.indexOf(sourceReference.get(i));
				if (idx >= 0) {
					insertBehindFound = false;
					break;
				}
			}
		}
		if (idx >= 0) {
			// The +1 places the node after a preceding neighbour; Math.min keeps the index within
			// 0..target.size() as List.add requires.
			idx = Math.min(idx + (insertBehindFound ? 1 : 0), target.size());
		} 
		return idx;
	}
	
	/**
	 * The working copy keeps duplicates from source that also occur in reference; target receives
	 * them, and the method returns true only when at least one common element was found, leaving
	 * target untouched otherwise.
	 */
	public static <T> boolean intersectInto(Collection<T> target, Collection<T> source, Collection<T> reference) {
		if (source == null || reference == null || target == null) {
			return false;
		} else {
			List<T> temp = new ArrayList<T>(source);
			temp.retainAll(reference);
			boolean ok = !temp.isEmpty();
			if (!ok) {
				return false;
			} else {
				target.addAll(temp);
				return true;
			}
		}
	}

	/**
	 * With no remove collection all of source is added and true is returned whether or not target
	 * changed; otherwise the result is target.addAll's report of whether target changed.
	 */
	public static <T> boolean addDifference(Collection<T> target, Collection<T> source, Collection<T> remove) {
		if (source == null || target == null) {
			return false;
		}
		if (remove == null) {
			target.addAll(source);
			return true;
		} else {
			List<T> temp = new ArrayList<T>(source);
			temp.removeAll(remove);
			return target.addAll(temp);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T castIfInstance(Object o, Class<T> type) {
		if (o != null && type.isInstance(o)) {
			return (T) o;
		} else {
			return null;
		}
	}

	public static Map<String, Object> parseJsonMap(String jsonString) {
		return parseJsonMapOrLog(jsonString, true);
	}
	
	public static Map<String, Object> parseJsonMapOrLog(String jsonString, boolean logOnError) {
		try {
			// A null input returns null without logging.
			if (jsonString == null) {
				return null;
			}
			// The StringUtils calls run on the trimmed text before JSONObject parses it.
			String normalized = jsonString.trim();
			normalized = StringUtils.ensureSuffix(normalized, '}');
			normalized = StringUtils.ensurePrefix(normalized, '{');
			Map<String, Object> result = new HashMap<String, Object>();
			JSONObject json = new JSONObject(normalized);

			// Only top-level keys are copied; nested objects and arrays stay as the values
			// org.json returns, such as JSONObject and JSONArray, and JSON null arrives as
			// JSONObject.NULL rather than Java null.
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = json.get(key);

				result.put(key, value);
			}
			return result;
		} catch (JSONException e) {
			if (logOnError) {
				logger.error("#parseJSONString: error parsing: {}", jsonString, e);
			}
			return null;
		}
	}

	public static Boolean toBoolean(Object value) {
		return toBooleanOrDefault(value, null);
	}
	
	/**
	 * Non-Boolean values are parsed from toString by Boolean.parseBoolean, which yields true only
	 * for "true" in any letter case; "yes", "1" or the Integer 1 all become false.
	 */
	public static Boolean toBooleanOrDefault(Object value, Boolean defaultValue) {
		if (value == null) {
			return defaultValue;
		} else if (value instanceof Boolean) {
			return (Boolean) value;
		} else {
			return Boolean.parseBoolean(value.toString());
		}
	}
}
