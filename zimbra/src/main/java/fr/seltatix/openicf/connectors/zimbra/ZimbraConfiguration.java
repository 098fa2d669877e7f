package fr.seltatix.openicf.connectors.zimbra;

import org.identityconnectors.framework.spi.AbstractConfiguration;
import org.identityconnectors.framework.spi.ConfigurationProperty;

/**
 * List of properties required for this connector to connect the mail server.
 */
public class ZimbraConfiguration extends AbstractConfiguration {

    /**
     * The IMAPS server hostname, used to authenticate
     */
    private String host;

    @ConfigurationProperty(order = 1, required = true)
    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }

    /**
     * No validation is performed.
     */
    @Override
    public void validate() {
        return;
    }
}
