/*
 * Gen2 air-protocol types for the module layer. It holds enums for protocol settings, a Select
 * filter, lock and password holders, and Q algorithm choices. It also has a TagData that doubles
 * as a filter, and tag operations that keep their arguments in package-private fields for
 * com.zenmelio code to read.
 */
package com.zenmelio;

public class Gen2 {

    /** The ordinal is the wire value. */
    public enum Bank {
        RESERVED, EPC, TID, USER
    }

    public enum DivideRatio {
        DR8, DR64_3
    }

    public enum Session {
        S0, S1, S2, S3
    }

    public enum TagEncoding {
        FM0, M2, M4, M8, PROFILE0, PROFILE1, PROFILE2, PROFILE3, PROFILE4, PROFILE5
    }

    /** A, B, then A and B, then B and A: the ordinal is the wire value. */
    public enum Target {
        A, B, AB, BA
    }

    public enum WriteMode {
        WORD_ONLY, BLOCK_ONLY
    }

    public enum Tari {
        TARI_25US, TARI_12_5US, TARI_6_25US
    }

    /** The tags whose bank holds mask at bitPointer (for bitLength bits); invert selects the others. */
    public static class Select implements TagFilter {
        public boolean invert;
        public Bank bank;
        public int bitPointer;
        public int bitLength;
        /**
         * The constructor stores mask as given and does not check its length against bitLength.
         */
        public byte[] mask;

        public Select(boolean invert, Bank bank, int bitPointer, int bitLength, byte[] mask) {
            this.invert = invert;
            this.bank = bank;
            this.bitPointer = bitPointer;
            this.bitLength = bitLength;
            this.mask = mask;
        }
    }

    /**
     * Unlike com.norrilin.Gen2.Gen2LockAction, mask and action here are package-private, so only
     * com.zenmelio code reads them.
     */
    public static class LockAction implements TagLockAction {
        int mask;
        int action;

        public LockAction(int mask, int action) {
            this.mask = mask;
            this.action = action;
        }
    }

    /**
     * Wraps a 32-bit password value; killTag in the module-layer Reader takes one.
     */
    public static class Password {
        public int value;

        public Password(int value) {
            this.value = value;
        }
    }

    /**
     * Q has no members and serves only as a type. DynamicQ carries nothing, while StaticQ carries
     * a starting Q.
     */
    public static abstract class Q {
    }

    public static class DynamicQ extends Q {
    }

    public static class StaticQ extends Q {
        public int initialQ;

        public StaticQ(int initialQ) {
            this.initialQ = initialQ;
        }
    }

    /** A Gen2 tag by its EPC; as a filter, the tags with that EPC. */
    public static class TagData extends com.zenmelio.TagData implements TagFilter {
        /**
         * Passes the EPC to com.zenmelio.TagData, so one object serves as both the tag's data and
         * a filter for tags with that EPC.
         */
        public TagData(byte[] epc) {
            super(epc);
        }
    }

    public static class BlockPermaLock implements TagOp {
        Bank bank;
        byte readLock;
        int blockPtr;
        byte blockRange;
        short[] mask;

        /**
         * Arrays are stored by reference, so later changes the caller makes to mask are seen by
         * this operation; the same holds for data in the other operations.
         */
        public BlockPermaLock(Bank bank, byte readLock, int blockPtr, byte blockRange, short[] mask) {
            this.bank = bank;
            this.readLock = readLock;
            this.blockPtr = blockPtr;
            this.blockRange = blockRange;
            this.mask = mask;
        }
    }

    public static class BlockWrite implements TagOp {
        Bank bank;
        int wordPtr;
        /**
         * wordCount is a byte, so it holds -128 to 127, and an int count has to be cast when
         * passed.
         */
        byte wordCount;
        short[] data;

        public BlockWrite(Bank bank, int wordPtr, byte wordCount, short[] data) {
            this.bank = bank;
            this.wordPtr = wordPtr;
            this.wordCount = wordCount;
            this.data = data;
        }
    }

    public static class Kill implements TagOp {
        int password;

        public Kill(int password) {
            this.password = password;
        }
    }

    public static class Lock implements TagOp {
        int accessPassword;
        LockAction action;

        public Lock(int accessPassword, LockAction action) {
            this.accessPassword = accessPassword;
            this.action = action;
        }
    }

    public static class ReadData implements TagOp {
        Bank bank;
        int wordAddress;
        /**
         * len is a byte here, while com.norrilin.Gen2.ReadData uses an int Len, so a word count
         * must fit in a byte.
         */
        byte len;

        public ReadData(Bank bank, int wordAddress, byte len) {
            this.bank = bank;
            this.wordAddress = wordAddress;
            this.len = len;
        }
    }

    public static class WriteData implements TagOp {
        Bank bank;
        int wordAddress;
        short[] data;

        public WriteData(Bank bank, int wordAddress, short[] data) {
            this.bank = bank;
            this.wordAddress = wordAddress;
            this.data = data;
        }
    }

    public static class WriteTag implements TagOp {
        /**
         * Inside Gen2 the simple name TagData resolves to the nested Gen2.TagData, not to
         * com.zenmelio.TagData.
         */
        TagData epc;

        public WriteTag(TagData epc) {
            this.epc = epc;
        }
    }
}
