package com.norrilin;

import java.util.EventObject;

/** An event whose source is what it carries: tags, an inventory result, a String or a Float progress. */
public class DataEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public DataEvent(Object source) {
		super(source);
	}
}
