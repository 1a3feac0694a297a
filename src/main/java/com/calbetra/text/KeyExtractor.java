/*
 * Maps an element to the key it is indexed or ordered by.
 */
package com.calbetra.text;

/**
 * Gives the key of an element, for the indexing and ordering helpers of DataUtils.
 */
public interface KeyExtractor<T, R> {

	R get(T element);
}
