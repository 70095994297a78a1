/*
 * Failed operation with the module's status code; without a message, code 255 reads
 * ErrorCode:00FF.
 */
package com.norrilin;

public class OpFailedException extends ReaderException {

	private static final long serialVersionUID = 1L;

	public OpFailedException(ERROR err, int code, String msg) {
		super(err, msg);
		this.code = code;
	}

	public OpFailedException(ERROR err, int code) {
		this(err, code, String.format("ErrorCode:%04X", code));
	}
}
