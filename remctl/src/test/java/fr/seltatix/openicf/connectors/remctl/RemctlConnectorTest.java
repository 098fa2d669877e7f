/*
 * Tests RemctlConnector against one RemctlServer started for the whole class with port 0, and
 * reads the server's real port back each time a configuration is built. Two tests go through the
 * framework facade, whose test() runs the configured test command on the server. The others build
 * a RemctlConnector directly and check how its command builder and its buildRemctlCmd helpers
 * split a command string and where the configured options land.
 */
package fr.seltatix.openicf.connectors.remctl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import org.eyrie.remctl.server.RemctlServer;
import org.identityconnectors.framework.api.APIConfiguration;
import org.identityconnectors.framework.api.ConnectorFacade;
import org.identityconnectors.framework.api.ConnectorFacadeFactory;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.test.common.TestHelpers;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RemctlConnectorTest {

    private static RemctlServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The port used is read back through getPort in configuration(), so this must run before
        // any configuration is made.
        server = RemctlServer.start(0, null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static RemctlConfiguration configuration(String testCmd, String cmdOpt) {
        RemctlConfiguration cfg = new RemctlConfiguration();
        cfg.setRemctlHost("127.0.0.1");
        cfg.setRemctlPort(server.getPort());
        cfg.setRemctlTestCmd(testCmd);
        cfg.setRemctlCmdOpt(cmdOpt);
        cfg.setKrb5Principal("idm@EXAMPLE.ORG");
        return cfg;
    }

    private static ConnectorFacade facade(String testCmd) {
        APIConfiguration api = TestHelpers.createTestConfiguration(RemctlConnector.class, configuration(testCmd, "-v"));
        return ConnectorFacadeFactory.getInstance().newInstance(api);
    }

    @Test
    public void testCommandSucceeds() {
        facade("echo").test();
    }

    @Test
    public void testCommandFailureCarriesServerStdErr() {
        try {
            // nosuchcommand must make test() fail, and the ConnectorException message must carry
            // the server's error text naming that command, not just a status.
            facade("nosuchcommand").test();
            fail("a failing test command must raise ConnectorException");
        } catch (ConnectorException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Unknown command: nosuchcommand"));
        }
    }

    private static RemctlConnector connector(String cmdOpt) {
        RemctlConnector connector = new RemctlConnector();
        connector.setConfiguration(configuration("echo", cmdOpt));
        return connector;
    }

    @Test
    public void testCommandBuilderTokens() {
        RemctlConnector connector = connector("-v --domain=test");
        // As the expected lists below show, "logond pts" is split on spaces into two tokens, " a "
        // is trimmed to "a", null is dropped, and "x y" and the empty string are kept as single
        // tokens.
        RemctlCommand.Builder builder = connector.getCommandBuilder().command("logond pts").params(" a ", null, "x y", "");
        assertTrue(builder.containsParam("a"));
        // options() puts the configured options, split on whitespace, right after the command
        // tokens and before the params; nooptions() leaves them out.
        assertEquals(Arrays.asList("logond", "pts", "-v", "--domain=test", "a", "x y", ""),
                Arrays.asList(builder.options().build().toArray()));
        assertEquals(Arrays.asList("logond", "pts", "a", "x y", ""), Arrays.asList(builder.nooptions().build().toArray()));
        // With no configured options (null), options() adds nothing after the command.
        assertEquals(Arrays.asList("echo"), Arrays.asList(connector(null).getCommandBuilder().command("echo").options().build().toArray()));
        try {
            // params without a command must make build() throw ConnectorException.
            connector.getCommandBuilder().params("a").build();
            fail("a command is mandatory");
        } catch (ConnectorException expected) {
            // REMCTL command is mandatory
        }
    }

    @Test
    public void testBuildRemctlCmd() {
        // buildRemctlCmdWithConfOptions appends the split options after the command words;
        // buildRemctlCmd ignores them even when they are set, and gives an empty list for a null
        // command.
        assertEquals(Arrays.asList("addnisuser", "-v", "-n"), connector("-v -n").buildRemctlCmdWithConfOptions("addnisuser"));
        assertEquals(Arrays.asList("kadmin-logon", "get-standard-user"),
                connector(null).buildRemctlCmdWithConfOptions("kadmin-logon get-standard-user"));
        assertEquals(Arrays.asList("logond", "pts", "-deleteuser"), connector("-v").buildRemctlCmd("logond pts -deleteuser"));
        assertEquals(Collections.emptyList(), connector("-v").buildRemctlCmd(null));
    }
}
