/*
 * Fills the accountMysqlCC table with three rows over JDBC before the tests and empties it
 * afterwards. Between those steps it drives MySQLConnector through a framework facade, checking
 * the connection test, each filter kind and username resolution. The framework's own filtering is
 * turned off, so each result is exactly what the connector's query returned. The Name and Uid in
 * the assertions join the first two column values with "@", so the row "bob", "web1" is
 * "bob@web1".
 */
package fr.seltatix.openicf.connectors.mysql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.api.APIConfiguration;
import org.identityconnectors.framework.api.ConnectorFacade;
import org.identityconnectors.framework.api.ConnectorFacadeFactory;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.UnknownUidException;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.AttributeUtil;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.Filter;
import org.identityconnectors.framework.common.objects.filter.FilterBuilder;
import org.identityconnectors.test.common.TestHelpers;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the connector through the framework against the MariaDB server that .ci/run starts.
 */
public class MySQLConnectorTest {

    /**
     * Each setting can be overridden by a system property such as mysql.host, and falls back to
     * the default shown otherwise.
     */
    private static final String HOST = System.getProperty("mysql.host", "localhost");
    private static final int PORT = Integer.getInteger("mysql.port", 3306);
    private static final String DATABASE = System.getProperty("mysql.database", "security");
    private static final String USER = System.getProperty("mysql.user", "idm");
    private static final String PASSWORD = System.getProperty("mysql.password", "idm-secret");

    @BeforeClass
    public static void putRows() throws Exception {
        // Deleting first means the tests see only the three rows below, whatever an earlier run
        // left behind.
        execute("delete from accountMysqlCC");
        // Three rows of nine values each. Two rows share the login "alice" on web1 and web2, so
        // only the joined name tells them apart. The web2 row has null in its sixth, eighth and
        // ninth columns.
        execute("insert into accountMysqlCC values (?, ?, ?, ?, ?, ?, ?, ?, ?), (?, ?, ?, ?, ?, ?, ?, ?, ?),"
                + " (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                "alice", "web1", "alice.martin@example.org", "Alice", "Martin", "alice", 0,
                "webmaster@alice.example.org", "alice.example.org",
                "bob", "web1", "bob.durand@example.org", "Bob", "Durand", "bob", 1,
                "webmaster@bob.example.org", "bob.example.org",
                "alice", "web2", "alice.martin@example.net", "Alice", "Martinez", null, 0, null, null);
    }

    @AfterClass
    public static void removeRows() throws Exception {
        execute("delete from accountMysqlCC");
    }

    /**
     * Each call opens its own connection, and try-with-resources closes the statement and then the
     * connection. JDBC placeholders count from 1, hence i + 1.
     */
    private static void execute(String sql, Object... values) throws Exception {
        try (Connection connection = DriverManager.getConnection(
                "jdbc:mysql://" + HOST + ":" + PORT + "/" + DATABASE, USER, PASSWORD);
                PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    /**
     * The password is a parameter so testOpensTheConnection can build a facade with a wrong one.
     * Every call builds a new facade.
     */
    private static ConnectorFacade facade(String password) {
        MySQLConfiguration configuration = new MySQLConfiguration();
        configuration.setHost(HOST);
        configuration.setPort(PORT);
        configuration.setDatabase(DATABASE);
        configuration.setLoginUser(USER);
        configuration.setPassword(new GuardedString(password.toCharArray()));
        APIConfiguration apiConfiguration = TestHelpers.createTestConfiguration(MySQLConnector.class, configuration);
        // the framework must not filter the results again: the connector's own query is under test
        apiConfiguration.getResultsHandlerConfiguration().setEnableFilteredResultsHandler(false);
        return ConnectorFacadeFactory.getInstance().newInstance(apiConfiguration);
    }

    private static List<String> search(Filter filter) {
        List<String> names = new ArrayList<String>();
        for (ConnectorObject object : TestHelpers.searchToList(facade(PASSWORD), ObjectClass.ACCOUNT, filter)) {
            names.add(object.getName().getNameValue());
        }
        // Sorting makes the toString comparisons independent of row order, as in "[alice@web1,
        // alice@web2]".
        Collections.sort(names);
        return names;
    }

    @Test
    public void testOpensTheConnection() {
        facade(PASSWORD).test();
        try {
            facade("wrong").test();
            fail("a wrong password must fail");
        } catch (ConnectorException e) {
            // expected
        }
    }

    @Test
    public void searchAllAndEquals() {
        // A null filter returns every row, here three.
        assertEquals(3, search(null).size());
        List<ConnectorObject> found = TestHelpers.searchToList(facade(PASSWORD), ObjectClass.ACCOUNT,
                FilterBuilder.equalTo(new Name("bob@web1")));
        assertEquals(1, found.size());
        ConnectorObject bob = found.get(0);
        assertEquals("bob@web1", bob.getUid().getUidValue());
        assertEquals("Durand", AttributeUtil.getStringValue(bob.getAttributeByName(MySQLUser.LASTNAME)));
        assertEquals("bob.example.org", AttributeUtil.getStringValue(bob.getAttributeByName(MySQLUser.WEBSITE)));
        // Both alice rows share the login, yet the Uid picks only the web2 row.
        assertEquals("[alice@web2]", search(FilterBuilder.equalTo(new Uid("alice@web2"))).toString());
        // Both alice rows have the first name "Alice", while bob's is "Bob".
        assertEquals("[alice@web1, alice@web2]",
                search(FilterBuilder.equalTo(AttributeBuilder.build(MySQLUser.FIRSTNAME, "Alice"))).toString());
        assertEquals("[]", search(FilterBuilder.equalTo(new Name("alice@web3"))).toString());
    }

    @Test
    public void searchPartialMatches() {
        // "Mart" begins both "Martin" and "Martinez" but not "Durand".
        assertEquals("[alice@web1, alice@web2]",
                search(FilterBuilder.startsWith(AttributeBuilder.build(MySQLUser.LASTNAME, "Mart"))).toString());
        // Only the web2 row has a ".net" address.
        assertEquals("[alice@web2]",
                search(FilterBuilder.endsWith(AttributeBuilder.build(MySQLUser.EMAIL, ".net"))).toString());
        // The web2 row's web mail is null, so only the two web1 rows contain "master@".
        assertEquals("[alice@web1, bob@web1]",
                search(FilterBuilder.contains(AttributeBuilder.build(MySQLUser.WEBEMAIL, "master@"))).toString());
    }

    @Test
    public void partialMatchesOnNameAreRefused() {
        // the framework's filters themselves refuse partial matching on Uid, so only Name reaches the connector
        Filter[] filters = {
            FilterBuilder.startsWith(new Name("alice")), FilterBuilder.endsWith(new Name("web1")),
            FilterBuilder.contains(new Name("@")) };
        // Each of the three partial matches on Name must end in an UnsupportedOperationException
        // rather than a result.
        for (Filter filter : filters) {
            try {
                search(filter);
                fail("must be refused: " + filter);
            } catch (UnsupportedOperationException e) {
                // expected
            }
        }
    }

    @Test
    public void resolveUsername() {
        ConnectorFacade facade = facade(PASSWORD);
        // The username is the full joined name. "carol@web1" matches no row, so it must throw
        // UnknownUidException.
        assertEquals(new Uid("alice@web2"), facade.resolveUsername(ObjectClass.ACCOUNT, "alice@web2", null));
        try {
            facade.resolveUsername(ObjectClass.ACCOUNT, "carol@web1", null);
            fail("an unknown account must not resolve");
        } catch (UnknownUidException e) {
            // expected
        }
    }
}
