/*
 * Stand-in for org.eyrie.remctl.core.RemctlException of the remctl Java client: an unchecked
 * failure of a remctl exchange.
 */
package org.eyrie.remctl.core;

public class RemctlException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RemctlException(String message) {
        super(message);
    }

    public RemctlException(String message, Throwable cause) {
        super(message, cause);
    }
}
