/*
 * Connects to a MySQL database over JDBC and serves username resolution and searches against one
 * account table. init unwraps the password from its GuardedString and opens a single connection
 * that every later query shares. init must run before any query, and dispose closes the
 * connection. Both resolveUsername and executeQuery go through getItems, which appends a where
 * clause built by MySQLFilterTranslator and turns each row into a ConnectorObject through
 * MySQLUser.
 */
package fr.seltatix.openicf.connectors.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.identityconnectors.common.logging.Log;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.InvalidCredentialException;
import org.identityconnectors.framework.common.exceptions.UnknownUidException;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.ResultsHandler;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.FilterBuilder;
import org.identityconnectors.framework.common.objects.filter.FilterTranslator;
import org.identityconnectors.framework.spi.Configuration;
import org.identityconnectors.framework.spi.Connector;
import org.identityconnectors.framework.spi.ConnectorClass;
import org.identityconnectors.framework.spi.operations.ResolveUsernameOp;
import org.identityconnectors.framework.spi.operations.SearchOp;
import org.identityconnectors.framework.spi.operations.TestOp;

/**
 * Main implementation of the MySQL Connector.
 */
@ConnectorClass(displayNameKey = "mysql.connector.display", configurationClass = MySQLConfiguration.class)
public class MySQLConnector implements Connector, ResolveUsernameOp, SearchOp<String>, TestOp {

    protected static final Log logger = Log.getLog(MySQLConnector.class);
    /**
     * Set only by init, so getConfiguration returns null before init has run.
     */
    private MySQLConfiguration m_configuration;
    /**
     * Opened once in init and shared by every getItems call until dispose closes it.
     */
    private Connection m_connection;

    public Configuration getConfiguration() {
        return m_configuration;
    }

    public void init(Configuration cfg) {
        m_configuration = (MySQLConfiguration) cfg;
        // extract the password from the GuardedString
        final String[] clearText = new String[1];
        // A local captured by an anonymous class must be final, so the clear text is passed out
        // through the one-element array instead.
        GuardedString.Accessor accessor = new GuardedString.Accessor() {
            @SuppressWarnings("synthetic-access")
            public void access(char[] clearChars) {
                // keep a copy of the password outside of the accessor
                clearText[0] = new String(clearChars);
            }
        };
        // clear encrypted password:
        GuardedString password = m_configuration.getPassword();
        // The accessor runs during this call with the decrypted characters, so clearText[0] holds
        // the password by the time the connection is opened.
        password.access(accessor);
        try {
            // Loads the driver class so DriverManager can find it; if it is not on the classpath,
            // the ClassNotFoundException surfaces as a ConnectorException.
            Class.forName("com.mysql.jdbc.Driver");
            m_connection = DriverManager.getConnection("jdbc:mysql://"
                    + m_configuration.getHost() + ":"
                    + m_configuration.getPort() + "/"
                    + m_configuration.getDatabase(),
                    m_configuration.getLoginUser(), clearText[0]);
        } catch (ClassNotFoundException e) {
            throw new ConnectorException(e);
        } catch (SQLException e) {
            throw new ConnectorException(e);
        }
    }

    public void dispose() {
        try {
            // If init never set the connection, close throws a NullPointerException, which is
            // caught; an SQLException on close is also ignored.
            m_connection.close();
        } catch (NullPointerException e) {
        } catch (SQLException e) {
        }
    }

    public void test() {

    }

    public Uid resolveUsername(ObjectClass objectClass, String username,
            OperationOptions options) {
        if (username == null) {
            throw new InvalidCredentialException("Username can't be null.");
        }
        // An equality on Name always yields exactly one clause of the form user = ... and host =
        // ..., so element 0 is present.
        List<String> filters = createFilterTranslator(objectClass, options).translate(FilterBuilder.equalTo(new Name(username)));
        final List<ConnectorObject> items = getItems(objectClass, filters.get(0));
        // No row raises UnknownUidException; two or more rows raise ConnectorException; only
        // exactly one match returns its Uid.
        if (items.isEmpty()) {
            throw new UnknownUidException(username);
        }
        if (items.size() > 1) {
            throw new ConnectorException("More than one item matching "
                    + username);
        }
        return items.get(0).getUid();
    }

    public FilterTranslator<String> createFilterTranslator(ObjectClass oc,
            OperationOptions options) {
        // A new translator is built on each call; it keeps no state besides the table name.
        return new MySQLFilterTranslator();
    }

    public void executeQuery(ObjectClass objectClass, String filter,
            ResultsHandler handler, OperationOptions options) {
        // All rows are read into memory before the handler sees any. The loop stops when the
        // handler returns false.
        for (ConnectorObject co : getItems(objectClass, filter)) {
            if (!handler.handle(co)) {
                break;
            }
        }
    }

    protected List<ConnectorObject> getItems(ObjectClass oc, String filter) {
        // The table name must match the one MySQLFilterTranslator uses to qualify columns for
        // non-Name and non-Uid attributes.
        String query = "select * from " + "accountMysqlCC ";
        // A null filter leaves out the where clause and returns every row; otherwise the clause is
        // appended as it is, for example "select * from accountMysqlCC  where  user = 'alice' and
        // host = 'localhost'".
        if (filter != null) {
            query += " where " + filter;
        }
        List<ConnectorObject> selectedUsers = new ArrayList<ConnectorObject>();
        Statement stmt = null;
        try {
            stmt = m_connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            while (rs.next()) {
                // MySQLUser reads columns by name from the row the cursor is on, so it must be
                // built right after next() returns true.
                MySQLUser u = new MySQLUser(rs);
                selectedUsers.add(u.getConnectorObject());
            }
            rs.close();
            return selectedUsers;
        } catch (SQLException e) {
            throw new ConnectorException(e);
        } finally {
            // Closing the statement also closes its result set.
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                }
            }
        }
    }
}
