/*
 * Stand-in for org.eyrie.remctl.client.RemctlResponse of the remctl Java client: the exit status,
 * standard output and standard error of one remote command.
 */
package org.eyrie.remctl.client;

public class RemctlResponse {

    private final int status;
    private final String stdOut;
    private final String stdErr;

    public RemctlResponse(int status, String stdOut, String stdErr) {
        this.status = status;
        this.stdOut = stdOut;
        this.stdErr = stdErr;
    }

    public int getStatus() {
        return status;
    }

    public String getStdOut() {
        return stdOut;
    }

    public String getStdErr() {
        return stdErr;
    }
}
