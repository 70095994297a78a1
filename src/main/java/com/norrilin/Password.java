/*
 * Marker type for tag passwords, implemented by Gen2.Gen2Password.
 */
package com.norrilin;

public interface Password {
}
