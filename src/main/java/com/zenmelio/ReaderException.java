/*
 * Base checked exception for reader failures; carries only a message.
 */
package com.zenmelio;

public class ReaderException extends Exception {

    private static final long serialVersionUID = 1L;

    public ReaderException(String message) {
        super(message);
    }
}
