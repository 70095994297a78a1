/*
 * Carries the non-zero status the module returned; code 261 gives the message Module status
 * 0x0105.
 */
package com.zenmelio;

/** The module answered with a non-zero status. */
public class ReaderCodeException extends ReaderException {

    private static final long serialVersionUID = 1L;

    int code;

    public ReaderCodeException(int code) {
        super(String.format("Module status 0x%04X", code));
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
