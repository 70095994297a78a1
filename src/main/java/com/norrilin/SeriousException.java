/*
 * Reader error subclass that carries an error kind and a message.
 */
package com.norrilin;

public class SeriousException extends ReaderException {

	private static final long serialVersionUID = 1L;

	public SeriousException(ERROR err, String msg) {
		super(err, msg);
	}
}
