/*
 * Opens one Oracle connection on top of the remctl connector and answers searches from it. init
 * runs the parent init, takes the clear password out of the GuardedString, connects and sets the
 * session schema. executeQuery then uses that shared connection, so it relies on init having
 * succeeded. UDBObjectFactory turns the translator's String query into SQL and rows into connector
 * objects for each object class. dispose closes the connection before the parent's dispose.
 */
package fr.seltatix.openicf.connectors.udb;

import fr.seltatix.openicf.connectors.remctl.RemctlConnector;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashSet;
import java.util.Set;

import org.identityconnectors.common.logging.Log;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.ResultsHandler;
import org.identityconnectors.framework.common.objects.filter.FilterTranslator;
import org.identityconnectors.framework.spi.Configuration;
import org.identityconnectors.framework.spi.ConnectorClass;
import org.identityconnectors.framework.spi.operations.SearchOp;

@ConnectorClass(
	displayNameKey = "udb.connector.display",
	configurationClass = UDBConfiguration.class)
public class UDBConnector extends RemctlConnector implements SearchOp<String> {

    protected static final Log logger = Log.getLog(UDBConnector.class);

    private UDBConfiguration m_configuration;
    private Connection m_connection;

    /**
     * Initializes the connector with the given configuration.
     */
    @Override
    public void init(Configuration cfg) {
	super.init(cfg);
	m_configuration = (UDBConfiguration) cfg;
	// decrypt password
	final String[] clearText = new String[1];
	// The Accessor callback is the only place the clear characters are handed out, so they are
	// copied into a one-element array that the anonymous class can write to.
	m_configuration.getUdbPassword().access(new GuardedString.Accessor() {
	    @Override
	    public void access(char[] clearChars) {
		clearText[0] = new String(clearChars);
	    }
	});
	// create the Oracle connection
	try {
	    // Loading the driver class by name registers it with DriverManager; a missing driver
	    // surfaces here as a ConnectorException.
	    Class.forName("oracle.jdbc.driver.OracleDriver");
	    m_connection = DriverManager.getConnection("jdbc:oracle:thin:@" + m_configuration.getUdbConnString(),
		    m_configuration.getUdbUser(), clearText[0]);
	    Statement stmt = m_connection.createStatement();
	    // Sets the session's default schema so that later unqualified table names resolve in
	    // BDUSER_ADM.
	    stmt.executeQuery("ALTER SESSION SET CURRENT_SCHEMA=\"BDUSER_ADM\"");
	} catch (ClassNotFoundException e) {
	    throw new ConnectorException(e);
	} catch (SQLException e) {
	    throw new ConnectorException(e);
	}
    }

    @Override
    public void dispose() {
	try {
	    // If init failed before the connection was opened, m_connection is null and the
	    // NullPointerException is swallowed; super.dispose runs either way.
	    m_connection.close();
	} catch (NullPointerException e) {
	    // connection object didn't exist
	} catch (SQLException e) {
	    // couldn't close connection, but will dispose anyway
	}
	super.dispose();
    }

    @Override
    public FilterTranslator<String> createFilterTranslator(ObjectClass oc, OperationOptions options) {
	return UDBObjectFactory.createFilterTranslator(oc, options);
    }

    /**
     * Runs the SQL query of the object class. Groups and labs give one object per row. An account
     * spans one row per group, so the distinct USER_IDs that the query finds are read first, in
     * order, and each account is then built from its own query on that id.
     */
    @Override
    public void executeQuery(ObjectClass oc, String query, ResultsHandler handler, OperationOptions options) {
	String sql = UDBObjectFactory.createQuery(oc, query);
	logger.ok("executing: " + sql);
	try {
	    Statement stmt = m_connection.createStatement();
	    ResultSet rs = stmt.executeQuery(sql);
	    if (oc.is(ObjectClass.ACCOUNT_NAME)) {
		// LinkedHashSet keeps the first-seen order and drops repeats, so rows with ids 7, 7, 9
		// give account 7 and then account 9.
		Set<Object> ids = new LinkedHashSet<Object>();
		while (rs.next()) {
		    ids.add(rs.getObject(UDBUser.UDB_UID));
		}
		rs.close();
		// The same per-class query with a USER_ID placeholder is prepared once and reused for each
		// id.
		PreparedStatement account = m_connection.prepareStatement(UDBObjectFactory.createQuery(oc,
			UDBUser.TABLE + "." + UDBUser.UDB_UID + " = ?"));
		for (Object id : ids) {
		    account.setObject(1, id);
		    ResultSet own = account.executeQuery();
		    // more is true when the id gives no row, so the account is skipped, or when the
		    // handler asks to continue; a false from the handler ends the loop.
		    boolean more = !own.next() || handler.handle(UDBObjectFactory.createConnectorObject(oc, own));
		    own.close();
		    if (!more) {
			break;
		    }
		}
		account.close();
	    } else {
		while (rs.next()) {
		    if (!handler.handle(UDBObjectFactory.createConnectorObject(oc, rs))) {
			break;
		    }
		}
		rs.close();
	    }
	    stmt.close();
	} catch (SQLException e) {
	    logger.warn(e.getMessage());
	    throw new ConnectorException(e);
	}
    }
}
