/*
 * Two-value enum used for the protocol field of a read plan.
 */
package com.zenmelio;

public enum TagProtocol {
    GEN2, ISO180006B
}
