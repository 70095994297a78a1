/*
 * Receives each DataEvent that EventSourceObject.notifies passes to its registered listeners.
 */
package com.norrilin;

import java.util.EventListener;

public interface DataEventListener extends EventListener {

	void fireCusEvent(DataEvent e);
}
