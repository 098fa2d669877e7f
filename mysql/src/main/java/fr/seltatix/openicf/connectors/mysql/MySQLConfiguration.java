package fr.seltatix.openicf.connectors.mysql;

import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.spi.AbstractConfiguration;
import org.identityconnectors.framework.spi.ConfigurationProperty;

/**
 * List of properties required for this connector to connect the MySQL server.
 */
public class MySQLConfiguration extends AbstractConfiguration {

    /**
     * The MySQL server hostname
     */
    private String host;

    /**
     * The MySQL server port
     */
    private int port = 3306;

    /**
     * The database holding the accountMysqlCC table
     */
    private String database;

    /**
     * The login of the database user
     */
    private String loginUser;

    /**
     * The password of the database user
     */
    private GuardedString password;

    @ConfigurationProperty(order = 1, required = true)
    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }

    @ConfigurationProperty(order = 2)
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }

    @ConfigurationProperty(order = 3, required = true)
    public String getDatabase() { return database; }
    public void setDatabase(String database) { this.database = database; }

    @ConfigurationProperty(order = 4, required = true)
    public String getLoginUser() { return loginUser; }
    public void setLoginUser(String loginUser) { this.loginUser = loginUser; }

    @ConfigurationProperty(order = 5, required = true, confidential = true)
    public GuardedString getPassword() { return password; }
    public void setPassword(GuardedString password) { this.password = password; }

    /**
     * No validation is performed.
     */
    @Override
    public void validate() {
        return;
    }
}
