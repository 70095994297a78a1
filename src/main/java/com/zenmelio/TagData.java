/*
 * Wraps a tag's EPC bytes; epcBytes returns the stored array reference.
 */
package com.zenmelio;

public class TagData {

    byte[] epc;

    public TagData(byte[] epc) {
        this.epc = epc;
    }

    public byte[] epcBytes() {
        return epc;
    }
}
