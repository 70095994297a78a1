/*
 * Marker for tag selectors such as Gen2TagFilter and ISO6BTagFilter.
 */
package com.norrilin;

public interface TagFilter {
}
