/*
 * Reader models that a caller passes to Reader.Create.
 */
package com.norrilin;

public class ReaderType {

	public enum ReaderTypeE {
		M5E_NA7_ONEANTS, M5E_NA7_TWOANTS, M5E_NA7_THREEANTS, M5E_NA7_FOURANTS, M5E_A7_FOURANTS, M45_FOURANTS
	}
}
