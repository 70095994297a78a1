package com.norrilin;

public class Gen2 {

	public enum DivideRatioE {
		DR8, DR64_3
	}

	/** The ordinal is the bank's number in the Gen2 air protocol. */
	public enum MemBankE {
		RESERVED, EPC, TID, USER
	}

	public enum SessionE {
		Session0, Session1, Session2, Session3
	}

	public enum TagEncodingE {
		FM0, M2, M4, M8, PROFILE0, PROFILE1, PROFILE2, PROFILE3, PROFILE4, PROFILE5
	}

	public enum TargetE {
		A, B, AB, BA
	}

	public enum WriteModeE {
		WORD_ONLY, BLOCK_ONLY
	}

	public enum TariE {
		TARI_25US, TARI_12_5US, TARI_6_25US
	}

	/** Selects the tags whose bank holds data at a bit address (inverted: those that do not). */
	public static class Gen2TagFilter implements TagFilter {
		MemBankE bank;
		boolean invert;
		int address;
		int length;
		byte[] data;

		public Gen2TagFilter(MemBankE bank, int address, int length, byte[] data, boolean invert) {
			this.bank = bank;
			this.address = address;
			this.length = length;
			this.data = data;
			this.invert = invert;
		}

		public Object GetAttribe() {
			return bank;
		}

		public boolean Invert() {
			return invert;
		}

		public int Filteraddress() {
			return address;
		}

		public int Filterlength() {
			return length;
		}

		public byte[] FilterData() {
			return data;
		}
	}

	/** Gen2 lock: the mask says which fields change, the action what they become. */
	public static class Gen2LockAction implements TagLockAction {
		public int mask;
		public int action;

		public Gen2LockAction(int mask, int action) {
			this.mask = mask;
			this.action = action;
		}
	}

	public static class Gen2Password implements Password {
		public int password;

		public Gen2Password(int password) {
			this.password = password;
		}
	}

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

	public static class BlockPermaLock implements TagOp {
		public MemBankE Bank;
		public byte ReadLock;
		public int BlockPtr;
		public byte BlockRange;
		public short[] Mask;
	}

	public static class BlockWrite implements TagOp {
		public MemBankE Bank;
		public int WordPtr;
		public byte WordCount;
		public short[] Data;
	}

	public static class Kill implements TagOp {
		public int KillPassword;
	}

	public static class Lock implements TagOp {
		public int AccessPassword;
		public TagLockAction Action;
	}

	/** Reads Len words of a bank from WordAddress of each tag an inventory finds. */
	public static class ReadData implements TagOp {
		public MemBankE Bank;
		public int WordAddress;
		public int Len;

		public ReadData(MemBankE bank, int wordAddress, int len) {
			Bank = bank;
			WordAddress = wordAddress;
			Len = len;
		}
	}

	public static class WriteData implements TagOp {
		public MemBankE Bank;
		public int WordAddress;
		public short[] Data;
	}

	public static class WriteTag implements TagOp {
		public TagData Epc;
	}
}
