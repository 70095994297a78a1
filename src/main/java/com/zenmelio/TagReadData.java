/*
 * Holds one tag read: the tag, antenna, read count, RSSI, frequency, time and extra data bytes.
 * Only classes in com.zenmelio can build one, because the constructor is package-private. The
 * getters hand back stored references, so the array from getData is shared with the caller.
 */
package com.zenmelio;

public class TagReadData {

    TagData tag;
    int antenna;
    int readCount;
    int rssi;
    int frequency;
    long time;
    byte[] data;

    TagReadData(TagData tag, int antenna, int readCount, int rssi, int frequency, long time, byte[] data) {
        this.tag = tag;
        this.antenna = antenna;
        this.readCount = readCount;
        this.rssi = rssi;
        this.frequency = frequency;
        this.time = time;
        this.data = data;
    }

    public TagData getTag() {
        return tag;
    }

    public int getAntenna() {
        return antenna;
    }

    public int getReadCount() {
        return readCount;
    }

    public int getRssi() {
        return rssi;
    }

    public int getFrequency() {
        return frequency;
    }

    public long getTime() {
        return time;
    }

    public byte[] getData() {
        return data;
    }
}
