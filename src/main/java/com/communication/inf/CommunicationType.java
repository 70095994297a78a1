package com.communication.inf;

public class CommunicationType {

	/** How the transport talks to the module: in passive mode the SDK asks and the module answers. */
	public enum EMode {
		Passivity(0);

		int p_v;

		EMode(int v) {
			p_v = v;
		}

		public int value() {
			return p_v;
		}
	}
}
