package com.norrilin;

/** Vendor tag commands on the areas of a tag's user memory, each area with its own password and lock. */
public class Custom {

	public enum CustomCmdType {
		KUNRUI_ChangeAreaPwd, KUNRUI_ChangeAreaLock, KUNRUI_ChangeAreaLockwithoutPwd
	}

	public static class CustomPara {
		/** The area's present password. */
		public int AccessPassword;
		public int Area;
		/** The area's new password (ChangeAreaPwd). */
		public int NewPassword;
		/** Lock (true) or unlock (false) the area (ChangeAreaLock...). */
		public boolean Lock;
	}

	public static class CustomResult {
		/** What the module answered after the sub-command: area and its state. */
		public byte[] Data;

		public CustomResult(byte[] data) {
			Data = data;
		}
	}
}
