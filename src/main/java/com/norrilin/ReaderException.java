package com.norrilin;

public class ReaderException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum ERROR {
		PORT_OP_EORROR, COMMUNICATION_DATA_EORROR, SERIOUS_EORROR, UNDEFINE_EORROR, HARDWAREALERT_EORROR,
		OPFAILED_EORROR, TAG_EORROR
	}

	final ERROR error;
	int code;

	public ReaderException(String msg) {
		this(ERROR.UNDEFINE_EORROR, msg);
	}

	public ReaderException(ERROR err, String msg) {
		super(msg);
		error = err;
	}

	public String GetMessage() {
		return getMessage();
	}

	/** The module's status code, 0 where the error did not come from one. */
	public int GetInternalErrorCode() {
		return code;
	}
}
