package fr.seltatix.openicf.connectors.remctl;

import com.sun.security.auth.callback.TextCallbackHandler;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.eyrie.remctl.client.Config;
import org.eyrie.remctl.client.PooledRemctlClient;
import org.eyrie.remctl.client.RemctlClient;
import org.eyrie.remctl.client.RemctlConnectionFactory;
import org.eyrie.remctl.client.RemctlConnectionPool;
import org.eyrie.remctl.client.RemctlResponse;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.spi.Configuration;
import org.identityconnectors.framework.spi.Connector;
import org.identityconnectors.framework.spi.ConnectorClass;
import org.identityconnectors.framework.spi.operations.TestOp;

/**
 * The management connector that help to manage systems via REMCTL protocol
 */
@ConnectorClass(displayNameKey = "remctl.connector.display",
configurationClass = RemctlConfiguration.class)
public class RemctlConnector implements Connector, TestOp {


    /**
     * Setup logging for the {@link RemctlConnector}.
     */
    protected static final Log logger = Log.getLog(RemctlConnector.class);

    /**
     * Name of the JAAS login configuration entry
     */
    public static final String LOGINMODULE_NAME = "Krb5LoginModule";
    
    /**
     * Place holder for the {@link Configuration} passed into the init() method
     * {@link fr.seltatix.openicf.connectors.remctl.RemctlConnector#init(org.identityconnectors.framework.spi.Configuration)}.
     */
    protected RemctlConfiguration m_configuration;
    
    /**
     * Remctl client 
     */
    protected RemctlClient m_client;

    

    /**
     * Gets the Configuration context for this connector.
     */
    public Configuration getConfiguration() {
        return m_configuration;
    }

    
    /**
     * Callback method to receive the {@link Configuration}.
     * The Configuration is passed via the {@link ConnectorFacadeFactory} {@code newInstance} method by the client code.
     * @see org.identityconnectors.framework.spi.Connector#init(org.identityconnectors.framework.spi.Configuration)
     */
    @Override
    public void init(Configuration cfg) {
        m_configuration = (RemctlConfiguration) cfg;
        // The configuration must be assigned first, because buildRemctlClient reads it. A Kerberos
        // login setup failure makes init throw ConnectorException.
        m_client = buildRemctlClient();
    }

    /**
     * Set {@link RemctlConfiguration}
     * @param cfg
     */
    public void setConfiguration(RemctlConfiguration cfg) {
        // Does not rebuild m_client. A client built earlier keeps the old host, port and
        // credentials.
        m_configuration = cfg;
    }
    
    /**
     * Set {@link RemctlClient}
     * @param cl
     */
    public void setClient(RemctlClient cl) {
        m_client = cl;
    }
    
    
    /**
     * Disposes of the {@link RemctlConnector}'s resources.
     * @see org.identityconnectors.framework.spi.Connector#dispose()
     */
    @Override
    public void dispose() {
        m_client = null;
    }

    
    /**
     *  Test the remctl connection. Check that remctl server is reachable and can be initialized
     *  the Remctl connection. 
     */
    @Override
    public void test() {
      logger.ok("Running test command: {0}", m_configuration.getRemctlTestCmd());
      // The test command goes to executeAllowAnyStatus as a single string. Configured options are
      // not added to it.
      RemctlResponse response = m_client.executeAllowAnyStatus(m_configuration.getRemctlTestCmd());
      // Any nonzero remctl status counts as failure. The server's stderr becomes the exception
      // message.
      if (response.getStatus() != 0) {
          // error
          throw new ConnectorException(response.getStdErr());
      }
      logger.ok("Result {0}", response.getStdOut());
      logger.info("SUCCESSFULLY TESTED remctl connection at {0}", m_configuration.getRemctlHost());
      // Only logged, since test() never sends the options.
      logger.ok("Options that will be sent {0}", m_configuration.getRemctlCmdOpt());
    }
    

    /**
     * Command containing a single string WITH spaces, to which the configured
     * command options are appended.
     * Split String so that each token is added to a list
     * (a, b, -option)
     * @param singlecmd
     */
    @Deprecated
    protected List<String> buildRemctlCmdWithConfOptions(String singlecmd) {   
        String params = m_configuration.getRemctlCmdOpt();
        if (params != null) {
            // The options are joined with one space and the whole string is split, so "a b" plus
            // "-x" gives [a, b, -x].
            return buildRemctlCmd(singlecmd + " " + params);
        } else {
            return buildRemctlCmd(singlecmd);
        }
    }
    
    /**
     * Command containing a single string WITH spaces
     * => the "each of these tokens separated by spaces (i.e. op nmb AMS) corresponds to a command parameter".
     * Split String so that each token is added to a list
     * (a, b, c)
     * @param cmdwithspaces
     */
    @Deprecated
    protected List<String> buildRemctlCmd(String cmdwithspaces) {
        List<String> cmd = new ArrayList<String>();
        // A null command yields an empty list rather than an exception.
        if (cmdwithspaces == null) {
            return cmd;
        }
        for (String s : cmdwithspaces.split(" ")) {
            cmd.add(s);
        }
        return cmd;
    }
  
    /**
     * @return the command builder for this connector
     * (i.e. with the command options)
     */
    public RemctlCommand.Builder getCommandBuilder() {
        // Each call returns a fresh builder that reads the current options.
        return new RemctlCommand.Builder(this.m_configuration);
    }
    
    /**
     * 
     * @return a {@link RemctlClient } with a pool of connections
     */
    public RemctlClient buildRemctlClient() {
        return buildRemctlClient(
                this.m_configuration.getRemctlHost(), 
                this.m_configuration.getRemctlPort(),
                this.m_configuration.getKrb5Conf(),
                this.m_configuration.getKrb5KeyTab(),
                this.m_configuration.getKrb5Principal()  
        );   
    }
    
    /**
     * Build a {@link RemctlClient} for the given host and port, logging in with the Krb5 keytab and principal
     * @return a pooled {@link RemctlClient}
     */
    public static RemctlClient buildRemctlClient(String host, int port, String krb5conf, String krb5keyTab, String krb5principal) {
        Config.Builder config = new Config.Builder();
        config.withPort(port);
        config.withHostname(host);
        // krb5.conf location 
        if (krb5conf != null) {
            // This is a JVM-wide setting that affects every Kerberos user in the process. It must
            // be set before the LoginContext is created. When krb5conf is null, any earlier value
            // stays in place.
            System.setProperty("java.security.krb5.conf", krb5conf);
        }
        try {
            // The entry named LOGINMODULE_NAME comes from JaasKrb5KeytabConfiguration, not from
            // the JVM's JAAS files. The null subject lets LoginContext create its own.
            // TextCallbackHandler reads the console if the module asks for input.
            config.withLoginContext(new LoginContext(LOGINMODULE_NAME,
                    null,
                    new TextCallbackHandler(),
                    new JaasKrb5KeytabConfiguration(krb5keyTab, krb5principal)));
        } catch (LoginException e) {
            // Wrapped so that init callers only see the framework's ConnectorException.
            throw new ConnectorException(e);
        }
        // Connections are opened through the pool from this one immutable Config, so every
        // connection shares the host, port and login context.
        return new PooledRemctlClient(new RemctlConnectionPool(new RemctlConnectionFactory(config.build())));

    }
}
