package fr.seltatix.openicf.connectors.computing;

import fr.seltatix.openicf.connectors.remctl.RemctlConfiguration;

import org.identityconnectors.common.StringUtil;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.common.exceptions.ConfigurationException;
import org.identityconnectors.framework.spi.ConfigurationProperty;

/**
 * configuration object consists of setters and getters for its properties.
 * 
 */
public class ComputingConfiguration extends RemctlConfiguration {

	/**
	 * UDB Connection string.
	 */
	private String udbConnString;

	/**
	 * UDB Username.
	 */
	private String udbUser;

	/**
	 * UDB Password.
	 * 
	 */
	private GuardedString udbPassword;

	/**
	 * remctl/k5login Hostname.
	 */
	private String remctlKrbHost;

	/**
	 * remctl/k5login Port
	 */
	private int remctlKrbPort = 4373;

	/**
	 * remctl/colloss Hostname.
	 */
	private String remctlColossHost;

	/**
	 * remctl/colloss Port
	 */
	private int remctlColossPort = 4373;

	/**
	 * Local CSV file
	 */
	private String localFile;

	/**
	 * Gets the udbConnString property value.
	 * 
	 * @return property value
	 */
	@ConfigurationProperty(order = 7, required = true)
	public String getUdbConnString() {
		return udbConnString;
	}

	/**
	 * Sets the udbConnString property value.
	 * 
	 * @param cs the udbConnString to set
	 */
	public void setUdbConnString(String cs) {
		udbConnString = cs;
	}

	/**
	 * Gets the udbUser property value.
	 * 
	 * @return property value
	 */
	@ConfigurationProperty(order = 8, required = true)
	public String getUdbUser() {
		return udbUser;
	}

	/**
	 * Sets the udbUser property value.
	 * 
	 * @param loginUser the udbUser to set
	 */
	public void setUdbUser(String loginUser) {
		udbUser = loginUser;
	}

	/**
	 * Gets the udbPassword property value.
	 * 
	 * @return property value
	 */
	@ConfigurationProperty(order = 9, required = true, confidential = true)
	public GuardedString getUdbPassword() {
		return udbPassword;
	}

	/**
	 * Sets the udbPassword property value.
	 * 
	 * @param password The udbPassword to set
	 */
	public void setUdbPassword(GuardedString password) {
		udbPassword = password;
	}

	/**
	 * Gets the remctlKrbHost property value.
	 * 
	 * @return property value
	 */
	@ConfigurationProperty(order = 10, required = true)
	public String getRemctlKrbHost() {
		return remctlKrbHost;
	}

	/**
	 * Sets the remctlKrbHost property value.
	 * 
	 * @param host the remctl host to set
	 */
	public void setRemctlKrbHost(String host) {
		remctlKrbHost = host;
	}

	/**
	 * Gets the remctlKrbPort property value.
	 * 
	 * @return property value
	 */
	@ConfigurationProperty(order = 11)
	public int getRemctlKrbPort() {
		return remctlKrbPort;
	}

	/**
	 * Sets the remctlKrbPort property value.
	 * 
	 * @param port the remctl port to set
	 */
	public void setRemctlKrbPort(int port) {
		remctlKrbPort = port;
	}

	/**
	 * Gets the remctlColossHost property value.
	 * 
	 * @return property value
	 */
	@ConfigurationProperty(order = 12, required = true)
	public String getRemctlColossHost() {
		return remctlColossHost;
	}

	/**
	 * Sets the remctlColossHost property value.
	 * 
	 * @param host the remctl host to set
	 */
	public void setRemctlColossHost(String host) {
		remctlColossHost = host;
	}

	/**
	 * Gets the remctlColossPort property value.
	 * 
	 * @return property value
	 */
	@ConfigurationProperty(order = 13)
	public int getRemctlColossPort() {
		return remctlColossPort;
	}

	/**
	 * Sets the remctlColossPort property value.
	 * 
	 * @param port the remctl port to set
	 */
	public void setRemctlColossPort(int port) {
		remctlColossPort = port;
	}

	/**
	 * Gets the localFile property value.
	 * 
	 * @return property value
	 */
	@ConfigurationProperty(order = 14, required = true)
	public String getLocalFile() {
		return localFile;
	}

	/**
	 * Sets the localFile property value.
	 * 
	 * @param file the csv file to set
	 */
	public void setLocalFile(String file) {
		localFile = file;
	}

	/**
	 * <p>
	 * Get the key message string from the bundle and format it with the supplied
	 * argument.
	 * </p>
	 * 
	 * @param key the key into the bundle
	 * @return the formatted string
	 */
	public String getMessage(String key) {
		// The key is passed both as the bundle key and as the format argument, so a "{0}" in the
		// message is filled with the key itself.
		return getConnectorMessages().format(key, key);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validate() {
		// Credentials are checked before the connection string, so when both are missing only the
		// credentials error is raised. The inherited checks run only after both UDB checks pass.
		String msg = "'%s' cannot be null or empty.";

		// The user must be non-blank, but the password is only checked for presence; its content
		// is not looked at.
		boolean isLoginUserCredentials = StringUtil.isNotBlank(udbUser) && (udbPassword != null );

		if (!isLoginUserCredentials) {
			// One message covers either missing value: "'[udbUser, udbPassword]' cannot be null or
			// empty."
			throw new ConfigurationException(String.format(msg, "[udbUser, udbPassword]"));
		}
		if ( StringUtil.isBlank(getUdbConnString())) {
			throw new ConfigurationException(String.format(msg, "udbConnString"));
		}
		// The parent's validation is reached only when the UDB settings are present.
		super.validate();
	}

}
