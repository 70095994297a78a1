/*
 * Air protocols a SimpleReadPlan can read: Gen2 or ISO 18000-6B.
 */
package com.norrilin;

public class TagProtocol {

	public enum TagProtocolE {
		Gen2, ISO18000_6B
	}
}
