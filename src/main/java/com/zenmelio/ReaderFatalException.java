package com.zenmelio;

/** The module reported an assert (status 0x7Fxx). */
public class ReaderFatalException extends ReaderException {

    private static final long serialVersionUID = 1L;

    public ReaderFatalException(String message) {
        super(message);
    }
}
