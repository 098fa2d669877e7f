/*
 * Stand-in for the Oracle JDBC driver (oracle.jdbc.driver.OracleDriver).
 * It takes "jdbc:oracle:thin:@<db>" and hands on to H2 in Oracle mode, "jdbc:h2:<db>;MODE=Oracle".
 * The one statement H2 lacks, "ALTER SESSION SET CURRENT_SCHEMA=X", becomes Connection.setSchema(X).
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.SimpleResultSet;

public class OracleDriver implements Driver {

    public static final String URL_PREFIX = "jdbc:oracle:thin:@";

    private static final Pattern ALTER_SESSION_SCHEMA =
            Pattern.compile("\\s*ALTER\\s+SESSION\\s+SET\\s+CURRENT_SCHEMA\\s*=\\s*(\"[^\"]+\"|\\w+)\\s*;?\\s*",
                    Pattern.CASE_INSENSITIVE);

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        // Only URLs that carry @ right after jdbc:oracle:thin: are accepted here, while the Oracle
        // driver also takes other forms, such as jdbc:oracle:oci: URLs or a user/password before
        // the @.
        return url != null && url.startsWith(URL_PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String h2Url = "jdbc:h2:" + url.substring(URL_PREFIX.length()) + ";MODE=Oracle";
        final Connection connection = org.h2.Driver.load().connect(h2Url, info);
        return (Connection) proxy(Connection.class, connection, new InvocationHandler() {
            @Override
            public Object invoke(Object self, Method method, Object[] args) throws Throwable {
                Object result = call(connection, method, args);
                if (method.getName().equals("createStatement")) {
                    return statement(connection, (Statement) result);
                }
                return result;
            }
        });
    }

    /**
     * Wraps a statement so that executeQuery turns the Oracle schema switch into setSchema.
     */
    private static Statement statement(final Connection connection, final Statement statement) {
        return (Statement) proxy(Statement.class, statement, new InvocationHandler() {
            @Override
            public Object invoke(Object self, Method method, Object[] args) throws Throwable {
                if (method.getName().equals("executeQuery") && args != null && args.length == 1) {
                    Matcher matcher = ALTER_SESSION_SCHEMA.matcher((String) args[0]);
                    if (matcher.matches()) {
                        String schema = matcher.group(1);
                        // Oracle keeps a quoted name as written and upper-cases an unquoted one.
                        connection.setSchema(schema.startsWith("\"")
                                ? schema.substring(1, schema.length() - 1) : schema.toUpperCase());
                        return new SimpleResultSet();
                    }
                }
                return call(statement, method, args);
            }
        });
    }

    private static Object proxy(Class<?> type, Object target, InvocationHandler handler) {
        return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] { type }, handler);
    }

    private static Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        // The version is fixed at 1.0, whereas the Oracle driver reports its own release numbers.
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
