/*
 * Transport failure thrown by Communication reads and writes, carrying an error kind and a
 * message.
 */
package com.communication.inf;

import com.norrilin.ReaderException;

public class CommunicationException extends ReaderException {

	private static final long serialVersionUID = 1L;

	public CommunicationException(ReaderException.ERROR err, String msg) {
		super(err, msg);
	}
}
