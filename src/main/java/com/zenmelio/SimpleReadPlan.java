/*
 * Holds one inventory's antennas, protocol, optional filter and tag operation, and weight. The
 * shorter constructors delegate to the full one, passing null for an omitted filter or operation,
 * and weight 1000 in the two-argument form; null antennas become an empty array.
 */
package com.zenmelio;

/** Antennas (all when empty), protocol, filter and embedded tag operation of one inventory. */
public class SimpleReadPlan extends ReadPlan {

    int[] antennas;
    TagProtocol protocol;
    TagFilter filter;
    TagOp op;
    int weight;

    public SimpleReadPlan(int[] antennas, TagProtocol protocol) {
        this(antennas, protocol, null, null, 1000);
    }

    public SimpleReadPlan(int[] antennas, TagProtocol protocol, TagFilter filter, int weight) {
        this(antennas, protocol, filter, null, weight);
    }

    public SimpleReadPlan(int[] antennas, TagProtocol protocol, TagFilter filter, TagOp op, int weight) {
        this.antennas = antennas == null ? new int[0] : antennas;
        this.protocol = protocol;
        this.filter = filter;
        this.op = op;
        this.weight = weight;
    }
}
