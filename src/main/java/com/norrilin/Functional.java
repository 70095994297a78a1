/*
 * Splits ints and shorts into bytes, high byte first, and prints one byte as two upper-case hex
 * digits.
 */
package com.norrilin;

public class Functional {

	public static byte[] Int_To_bytes(int val) {
		return new byte[] { (byte) (val >> 24), (byte) (val >> 16), (byte) (val >> 8), (byte) val };
	}

	public static byte[] short_To_bytes(short val) {
		return new byte[] { (byte) (val >> 8), (byte) val };
	}

	public static String byte_HexString(byte b) {
		return String.format("%02X", b & 0xff);
	}
}
