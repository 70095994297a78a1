/*
 * Base of all read plans; each plan's weight starts at 1000.
 */
package com.norrilin;

public abstract class ReadPlan {

	public int weight = 1000;
}
