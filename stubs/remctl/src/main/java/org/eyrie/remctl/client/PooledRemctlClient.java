/*
 * Stand-in for org.eyrie.remctl.client.PooledRemctlClient of the remctl Java client: runs each
 * command on a connection borrowed from the pool. A connection that fails is closed, not returned.
 */
package org.eyrie.remctl.client;

import java.io.IOException;

import org.eyrie.remctl.core.RemctlException;

public class PooledRemctlClient implements RemctlClient {

    private final RemctlConnectionPool pool;

    public PooledRemctlClient(RemctlConnectionPool pool) {
        this.pool = pool;
    }

    @Override
    public RemctlResponse execute(String... arguments) {
        RemctlResponse response = executeAllowAnyStatus(arguments);
        if (response.getStatus() != 0) {
            throw new RemctlStatusException(response.getStatus(), response.getStdErr());
        }
        return response;
    }

    @Override
    public RemctlResponse executeAllowAnyStatus(String... arguments) {
        RemctlConnection connection = pool.borrowConnection();
        try {
            RemctlResponse response = connection.send(arguments);
            pool.returnConnection(connection);
            return response;
        } catch (IOException e) {
            connection.close();
            throw new RemctlException("remctl exchange failed: " + e, e);
        }
    }
}
