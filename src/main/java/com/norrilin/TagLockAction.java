/*
 * Marker for lock actions such as Gen2LockAction and ISO180006B.LockAction.
 */
package com.norrilin;

public interface TagLockAction {
}
