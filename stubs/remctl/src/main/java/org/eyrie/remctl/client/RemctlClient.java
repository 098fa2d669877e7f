/*
 * Stand-in for org.eyrie.remctl.client.RemctlClient of the remctl Java client: runs one command,
 * given as its argument tokens, on the remctl server.
 */
package org.eyrie.remctl.client;

public interface RemctlClient {

    /**
     * @throws RemctlStatusException when the command ends with a non-zero status
     */
    RemctlResponse execute(String... arguments);

    RemctlResponse executeAllowAnyStatus(String... arguments);
}
