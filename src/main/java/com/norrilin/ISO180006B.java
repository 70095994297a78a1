package com.norrilin;

public class ISO180006B {

	/** Selects the ISO 18000-6B tag whose ID is data. */
	public static class ISO6BTagFilter implements TagFilter {
		public byte[] data;

		public ISO6BTagFilter(byte[] data) {
			this.data = data;
		}
	}

	/** Locks the byte at address of an ISO 18000-6B tag. */
	public static class LockAction implements TagLockAction {
		public int address;

		public LockAction(int address) {
			this.address = address;
		}
	}
}
