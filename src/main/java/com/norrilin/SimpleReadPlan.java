/*
 * Read plan made of antennas, a protocol, an optional filter and an optional tag operation, with
 * its own weight.
 */
package com.norrilin;

public class SimpleReadPlan extends ReadPlan {

	int[] ants;
	TagProtocol.TagProtocolE protocol;
	TagFilter tf;
	TagOp top;

	/** All antennas, Gen2, no filter and no tag operation. */
	public SimpleReadPlan() {
		this(new int[0], TagProtocol.TagProtocolE.Gen2, null, null, 1000);
	}

	public SimpleReadPlan(int[] ants, TagProtocol.TagProtocolE protocol, TagFilter tf, TagOp top, int weight) {
		this.ants = ants;
		this.protocol = protocol;
		this.tf = tf;
		this.top = top;
		// Replaces the default weight of 1000 inherited from ReadPlan with the given weight.
		this.weight = weight;
	}

	public int[] Ants() {
		return ants;
	}

	public TagProtocol.TagProtocolE TagProtocol() {
		return protocol;
	}

	public TagFilter TF() {
		return tf;
	}

	public TagOp TOP() {
		return top;
	}
}
