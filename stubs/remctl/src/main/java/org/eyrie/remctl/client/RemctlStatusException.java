/*
 * Stand-in for org.eyrie.remctl.client.RemctlStatusException of the remctl Java client: a remote
 * command ended with a non-zero status.
 */
package org.eyrie.remctl.client;

import org.eyrie.remctl.core.RemctlException;

public class RemctlStatusException extends RemctlException {

    private static final long serialVersionUID = 1L;

    private final int status;

    public RemctlStatusException(int status, String stdErr) {
        super("remctl status " + status + ": " + stdErr.trim());
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
