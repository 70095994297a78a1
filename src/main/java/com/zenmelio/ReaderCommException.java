package com.zenmelio;

/** The transport failed, or what came back is not a well-formed answer. */
public class ReaderCommException extends ReaderException {

    private static final long serialVersionUID = 1L;

    public ReaderCommException(String message) {
        super(message);
    }
}
