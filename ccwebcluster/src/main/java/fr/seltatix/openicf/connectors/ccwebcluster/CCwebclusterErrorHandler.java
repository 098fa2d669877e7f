/*
 * Turns an error line caught by the connector's ERROR or USAGE patterns into an exception, so the
 * command fails instead of returning output.
 */
package fr.seltatix.openicf.connectors.ccwebcluster;

import org.identityconnectors.framework.common.exceptions.AlreadyExistsException;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.solaris.SolarisConnection;

/**
 * Error handler for the errors befalling from the resource
 * 
 * 
 */
public class CCwebclusterErrorHandler implements SolarisConnection.ErrorHandler {

    /**
     * @see org.identityconnectors.solaris.SolarisConnection.ErrorHandler#handle(String)
     */
    public void handle(String errorMsg) {
        // A message containing already exists becomes AlreadyExistsException, and every other
        // message becomes a plain ConnectorException.
        if (errorMsg.contains("already exists")) {
            throw new AlreadyExistsException(errorMsg);
        }
        throw new ConnectorException(errorMsg);
    }
}
