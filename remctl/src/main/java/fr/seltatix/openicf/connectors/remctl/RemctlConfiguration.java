package fr.seltatix.openicf.connectors.remctl;

import org.identityconnectors.framework.spi.AbstractConfiguration;
import org.identityconnectors.framework.spi.ConfigurationProperty;

/**
 * List of properties required for this connector to connect the remctl server. 
 * Each Connector must extend {@link org.identityconnectors.framework.spi.AbstractConfiguration} and must implement
 * its own configuration. The {@link org.identityconnectors.framework.spi.ConfigurationProperty} annotation should be
 * used to mark all getters for the configuration properties. There could be no "setter" but it could be useful to
 * use it in test purpose.
 */
public class RemctlConfiguration extends AbstractConfiguration {

    /**
     * The REMCTL server hostname
     */
    private String remctlHost;
    
    /**
     * The REMCTL server port
     */
    private int remctlPort = 4373;
    
    /**
     * Additional params added to every REMCTL command send
     */
    private String remctlCmdOpt;
    
    /**
     * REMCTL command to test that the connector can reach the remctl server (i.e. <i>list</i>)
     */
    private String remctlTestCmd;
    
    /**
     * Krb5Login context: path to the keytab file
     */
    private String krb5KeyTab;
    
    /**
     * Path to the krb5.conf file
     */
    private String krb5Conf;
    
    /**
     * Krb5Login context: principal (i.e. <i>service/realm</i>)
     */
    private String krb5Principal;
    
    /**
     * ConfigurationProperty REMCTL Host
     * @return the remctl server hostname
     */
    @ConfigurationProperty(order = 1, required = true)
    public String getRemctlHost() { return remctlHost; } 
    /**
     * Required. The host is passed unchecked to the client config in
     * RemctlConnector.buildRemctlClient.
     */
    public void setRemctlHost(String host) { this.remctlHost = host; }
    
    
    /**
     * ConfigurationProperty REMCTL Port
     * @return the remctl server port
     */
    @ConfigurationProperty (order = 2)
    public int getRemctlPort() {return remctlPort; } 
    /**
     * Defaults to 4373 when never set. No range check is made.
     */
    public void setRemctlPort(int port) { this.remctlPort = port; }
  
    
    /**
     * ConfigurationProperty REMCTL command options
     * @return the options appended to commands
     */
    @ConfigurationProperty(order = 3)
    public String getRemctlCmdOpt() { return remctlCmdOpt; } 
    /**
     * Optional. The value is split on single spaces. It is appended only by builders that call
     * options(), and by buildRemctlCmdWithConfOptions.
     */
    public void setRemctlCmdOpt(String opt) { this.remctlCmdOpt = opt; }   
      
    /**
     * ConfigurationProperty REMCTL test command
     * @return the simple remctl command used to test the remctl server is available
     */
    @ConfigurationProperty(order = 4, required = true)
    public String getRemctlTestCmd() { return remctlTestCmd; }
    /**
     * Sent as one unsplit string by RemctlConnector.test().
     */
    public void setRemctlTestCmd(String cmd) { this.remctlTestCmd = cmd; }
    
    /**
     * ConfigurationProperty Krb5 Keytab file
     * @return the keytab path
     */
    @ConfigurationProperty(order = 5)
    public String getKrb5KeyTab() { return krb5KeyTab; }
    public void setKrb5KeyTab(String keyTab) { this.krb5KeyTab = keyTab; }

     /** 
     * ConfigurationProperty Krb5 principal
     * @return the principal
     */
    @ConfigurationProperty(order = 6, required = true)
    public String getKrb5Principal() { return krb5Principal; }
    /**
     * Required. Used with the keytab path to build the JAAS entry for the Kerberos login.
     */
    public void setKrb5Principal(String krb5principal) { this.krb5Principal = krb5principal; }

    /**
     * ConfigurationProperty krb5.conf file
     * @return the krb5.conf path
     */
    @ConfigurationProperty(order = 7)
    public String getKrb5Conf() { return krb5Conf; }
    /**
     * When set, this becomes the JVM-wide java.security.krb5.conf property at client build time.
     */
    public void setKrb5Conf(String conf) { this.krb5Conf = conf; }

    
    /**
     * Return the message associates with this message key.
     * 
     * @param key
     *            The message key.
     * @return The message.
     */
    public String getMessage(final String key) {
        // The key doubles as the default, so a missing message returns the key itself.
        return getConnectorMessages().format(key, key);
    }

    /**
     * No validation is performed.
     */
    @Override
    public void validate() {
        // Missing required values are not reported here. They reach client construction unchanged.
        return;
    }


}
