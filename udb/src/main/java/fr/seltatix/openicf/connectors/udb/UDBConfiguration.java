/*
 * Holds the connector settings for the UDB database login and a second remctl host, on top of the
 * inherited remctl settings, and exposes each one as an ordered configuration property. validate()
 * checks the database fields first and only then calls the inherited validation, so a missing
 * database login is reported before any remctl problem.
 */
package fr.seltatix.openicf.connectors.udb;

import fr.seltatix.openicf.connectors.remctl.RemctlConfiguration;

import org.identityconnectors.common.StringUtil;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.common.exceptions.ConfigurationException;
import org.identityconnectors.framework.spi.ConfigurationProperty;

public class UDBConfiguration extends RemctlConfiguration {
    
    private String udbConnString;
    private String udbUser;
    private GuardedString udbPassword;
    private String remctl2Host;
    /**
     * Defaults to 4373 when the port property is not set.
     */
    private int remctl2Port = 4373;
    /**
     * Defaults to true; the setter accepts null because the type is boxed.
     */
    private Boolean testbed = true;
    
    @ConfigurationProperty(order = 7, required = true)
    public String getUdbConnString() {
	return udbConnString;
    }
    
    public void setUdbConnString(String cs) {
	udbConnString = cs;
    }
    
    @ConfigurationProperty(order = 8, required = true)
    public String getUdbUser() {
	return udbUser;
    }
    
    public void setUdbUser(String loginUser) {
	udbUser = loginUser;
    }
    
    @ConfigurationProperty(order = 9, required = true, confidential = true)
    public GuardedString getUdbPassword() {
	return udbPassword;
    }
    
    public void setUdbPassword(GuardedString password) {
	udbPassword = password;
    }
    
    @ConfigurationProperty(order = 10, required = true)
    public String getRemctl2Host() {
        return remctl2Host;
    }

    public void setRemctl2Host(String host) {
        remctl2Host = host;
    }
    
    @ConfigurationProperty(order = 11)
    public int getRemctl2Port() {
        return remctl2Port;
    }
    
    public void setRemctl2Port(int port) {
        remctl2Port = port;
    }
    
    @ConfigurationProperty(order = 12, required = false, confidential = true)
    public Boolean getTestbed() {
        return testbed;
    }
    
    public void setTestbed(Boolean b){
        testbed = b;
    }
    
    public String getMessage(String key) {
	// Uses the key itself as the fallback text, so an unknown key comes back unchanged.
	return getConnectorMessages().format(key, key);
    }
    
    
    @Override
    public void validate() {
	String msg = "'%s' cannot be null or empty.";
	// User and password are checked as a pair: a blank user or a null password both fail with the
	// same combined message.
	boolean isLoginUserCredentials = (StringUtil.isNotBlank(udbUser) && udbPassword != null);
	
	if (!(isLoginUserCredentials)) {
	    throw new ConfigurationException(String.format(msg, "[udbUser, udbPassword]"));
	}
	if (StringUtil.isBlank(getUdbConnString())) {
	    throw new ConfigurationException(String.format(msg, "udbConnString"));
	}
        super.validate();
    }
    
}
