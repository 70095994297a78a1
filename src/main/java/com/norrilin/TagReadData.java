/*
 * One tag seen by a read, holding its EPC, antenna, read count, RSSI, frequency, time and
 * read-back data. A constructor sets these fields and getters return them; pc and crc are set only
 * by the nine-argument form.
 */
package com.norrilin;

public class TagReadData {

	byte[] epc;
	int antenna;
	int readcount;
	int rssi;
	int frequency;
	long time;
	byte[] data;
	byte[] pc;
	byte[] crc;

	public TagReadData(byte[] epc, int antenna, int readcount, int rssi, int frequency, long time, byte[] data) {
		this.epc = epc;
		this.antenna = antenna;
		this.readcount = readcount;
		this.rssi = rssi;
		this.frequency = frequency;
		this.time = time;
		this.data = data;
	}

	public TagReadData(byte[] epc, int antenna, int readcount, int rssi, int frequency, long time, byte[] data,
			byte[] pc, byte[] crc) {
		// The nine-argument form delegates to the seven-argument form first, so both set the
		// common fields the same way. When the seven-argument form is used alone, pc and crc stay
		// null.
		this(epc, antenna, readcount, rssi, frequency, time, data);
		this.pc = pc;
		this.crc = crc;
	}

	public byte[] EPC() {
		return epc;
	}

	public int Antenna() {
		return antenna;
	}

	public int ReadCount() {
		return readcount;
	}

	public int Rssi() {
		return rssi;
	}

	public int Frequency() {
		return frequency;
	}

	public long Time() {
		return time;
	}

	public byte[] Data() {
		return data;
	}
}
