package com.norrilin;

/** Read and write power of one antenna, in centi-dBm. */
public class AntPower {

	public int antid;
	public int readpower;
	public int writepower;

	public AntPower(int antid, int readpower, int writepower) {
		this.antid = antid;
		this.readpower = readpower;
		this.writepower = writepower;
	}
}
