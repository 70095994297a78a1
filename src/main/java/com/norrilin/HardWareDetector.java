package com.norrilin;

/** What the reader's hardware is: the module it talks to, and its GPIO-switched antennas. */
public class HardWareDetector {

	public enum Module_Type {
		MODOULE_SLR1100, MODOULE_SLR5300
	}

	/** Antennas are switched by GPO 1 and 2 in front of one module port. */
	public boolean isGpioCants;
	/** How many antennas the GPOs switch. */
	public int GpioCants;

	/** The module type, from the hardware version the module reports. */
	public static Module_Type Module(String hardware) {
		return hardware.contains("5300") ? Module_Type.MODOULE_SLR5300 : Module_Type.MODOULE_SLR1100;
	}
}
