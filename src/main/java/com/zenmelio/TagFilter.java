/*
 * Empty interface typing the filter field of a read plan.
 */
package com.zenmelio;

public interface TagFilter {
}
