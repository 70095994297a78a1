package com.tool.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Debug log of the module layer, written at FINE level to java.util.logging. */
public class LogD {

	private static final Logger log = Logger.getLogger("com.zenmelio");

	public static void LOGD(String msg) {
		log.log(Level.FINE, msg);
	}

	public static void LOGD_long(String msg) {
		log.log(Level.FINER, msg);
	}
}
