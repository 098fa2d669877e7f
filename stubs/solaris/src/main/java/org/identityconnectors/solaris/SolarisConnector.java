// Stand-in for org.identityconnectors.solaris.SolarisConnector (not served by any registry),
// written from its callers in this project: the base keeps the configuration and the connection;
// the subclass fills the operations.
package org.identityconnectors.solaris;

import org.identityconnectors.framework.spi.Configuration;
import org.identityconnectors.framework.spi.Connector;
import org.identityconnectors.framework.spi.operations.AuthenticateOp;
import org.identityconnectors.framework.spi.operations.CreateOp;
import org.identityconnectors.framework.spi.operations.DeleteOp;
import org.identityconnectors.framework.spi.operations.ResolveUsernameOp;
import org.identityconnectors.framework.spi.operations.ScriptOnResourceOp;
import org.identityconnectors.framework.spi.operations.SearchOp;
import org.identityconnectors.framework.spi.operations.TestOp;
import org.identityconnectors.framework.spi.operations.UpdateOp;
import org.identityconnectors.solaris.operation.search.nodes.Node;

/**
 * Connector commanding the web cluster host through a {@link SolarisConnection}.
 */
public abstract class SolarisConnector implements Connector, AuthenticateOp, CreateOp, DeleteOp, ResolveUsernameOp, ScriptOnResourceOp,
        SearchOp<Node>, TestOp, UpdateOp {

    private SolarisConfiguration configuration;

    private SolarisConnection connection;

    public void init(Configuration cfg) {
        configuration = (SolarisConfiguration) cfg;
        connection = new SolarisConnection();
    }

    public void dispose() {
        connection = null;
    }

    public SolarisConfiguration getConfiguration() {
        return configuration;
    }

    public SolarisConnection getConnection() {
        return connection;
    }
}
