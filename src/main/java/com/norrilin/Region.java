/*
 * Regions as named values, separate from the module layer's Region enum.
 */
package com.norrilin;

public class Region {

	public enum RegionE {
		China, China2, Europe1, Europe2, Europe3, Korea, NA, IN, OPEN, Unknown
	}
}
