package fr.seltatix.openicf.connectors.jsonrest;

import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.spi.AbstractConfiguration;
import org.identityconnectors.framework.spi.ConfigurationProperty;

/**
 * List of properties required for a connector to reach a JSON REST service.
 */
public class JsonRestConfiguration extends AbstractConfiguration {

    /**
     * The ways the connector authenticates to the service
     */
    public enum AuthMethod { NONE, BASIC, TOKEN }

    /**
     * The service base URL
     */
    private String serviceAddress;

    /**
     * The name of an {@link AuthMethod}
     */
    private String authMethod = AuthMethod.NONE.name();

    /**
     * HTTP Basic user name
     */
    private String username;

    /**
     * HTTP Basic password
     */
    private GuardedString password;

    /**
     * Trust every server certificate
     */
    private boolean trustAllCertificates;

    /**
     * Name of the HTTP header that carries the token
     */
    private String tokenName;

    /**
     * The token value
     */
    private GuardedString tokenValue;

    @ConfigurationProperty(order = 1, required = true)
    public String getServiceAddress() { return serviceAddress; }
    public void setServiceAddress(String serviceAddress) { this.serviceAddress = serviceAddress; }

    @ConfigurationProperty(order = 2)
    public String getAuthMethod() { return authMethod; }
    public void setAuthMethod(String authMethod) { this.authMethod = authMethod; }

    @ConfigurationProperty(order = 3)
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    @ConfigurationProperty(order = 4, confidential = true)
    public GuardedString getPassword() { return password; }
    public void setPassword(GuardedString password) { this.password = password; }

    @ConfigurationProperty(order = 5)
    public boolean getTrustAllCertificates() { return trustAllCertificates; }
    public void setTrustAllCertificates(boolean trustAllCertificates) { this.trustAllCertificates = trustAllCertificates; }

    @ConfigurationProperty(order = 6)
    public String getTokenName() { return tokenName; }
    public void setTokenName(String tokenName) { this.tokenName = tokenName; }

    @ConfigurationProperty(order = 7, confidential = true)
    public GuardedString getTokenValue() { return tokenValue; }
    public void setTokenValue(GuardedString tokenValue) { this.tokenValue = tokenValue; }

    /**
     * No validation is performed.
     */
    @Override
    public void validate() {
        return;
    }
}
