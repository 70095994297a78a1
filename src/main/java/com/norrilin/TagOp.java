/*
 * Marker for tag operations that a SimpleReadPlan can carry, such as Gen2.ReadData.
 */
package com.norrilin;

public interface TagOp {
}
