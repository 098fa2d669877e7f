/*
 * Stand-in for org.eyrie.remctl.client.RemctlConnectionFactory of the remctl Java client: opens
 * connections to the host and port of its Config.
 */
package org.eyrie.remctl.client;

import java.io.IOException;
import java.net.Socket;

import org.eyrie.remctl.core.RemctlException;

public class RemctlConnectionFactory {

    private final Config config;

    public RemctlConnectionFactory(Config config) {
        this.config = config;
    }

    RemctlConnection makeConnection() {
        try {
            return new RemctlConnection(new Socket(config.getHostname(), config.getPort()));
        } catch (IOException e) {
            throw new RemctlException("Cannot connect to " + config.getHostname() + ":" + config.getPort()
                    + ": " + e.getMessage(), e);
        }
    }
}
