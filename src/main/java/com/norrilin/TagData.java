/*
 * Holds a tag's EPC bytes and returns them from Epc exactly as stored.
 */
package com.norrilin;

public class TagData {

	byte[] epc;

	public TagData(byte[] epc) {
		this.epc = epc;
	}

	public byte[] Epc() {
		return epc;
	}
}
