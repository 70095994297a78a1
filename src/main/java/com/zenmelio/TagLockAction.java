/*
 * Empty marker interface; it declares no methods or constants.
 */
package com.zenmelio;

public interface TagLockAction {
}
