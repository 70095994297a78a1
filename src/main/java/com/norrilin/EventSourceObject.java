package com.norrilin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventSourceObject {

	private final List<DataEventListener> listeners = new CopyOnWriteArrayList<DataEventListener>();

	public void addDataEventListener(DataEventListener l) {
		listeners.add(l);
	}

	public void notifies(DataEvent e) {
		for (DataEventListener l : listeners)
			l.fireCusEvent(e);
	}

	/** A status event (a String or a Float progress) goes to the same listeners. */
	public void notifies_status(DataEvent e) {
		notifies(e);
	}
}
