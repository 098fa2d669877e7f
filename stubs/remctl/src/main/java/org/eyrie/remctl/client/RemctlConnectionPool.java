/*
 * Stand-in for org.eyrie.remctl.client.RemctlConnectionPool of the remctl Java client: keeps the
 * idle connections for reuse and opens a new one through the factory when none is idle.
 */
package org.eyrie.remctl.client;

import java.util.ArrayDeque;
import java.util.Deque;

public class RemctlConnectionPool {

    private final RemctlConnectionFactory factory;
    private final Deque<RemctlConnection> idle = new ArrayDeque<RemctlConnection>();

    public RemctlConnectionPool(RemctlConnectionFactory factory) {
        this.factory = factory;
    }

    RemctlConnection borrowConnection() {
        synchronized (idle) {
            if (!idle.isEmpty()) {
                return idle.pop();
            }
        }
        return factory.makeConnection();
    }

    void returnConnection(RemctlConnection connection) {
        synchronized (idle) {
            idle.push(connection);
        }
    }
}
