/*
 * Empty interface typing the tag operation a read plan carries.
 */
package com.zenmelio;

public interface TagOp {
}
