/*
 * Converts a single framework filter into a MySQL where-clause fragment for
 * MySQLConnector.getItems. The returned list holds one string for equality, starts-with, ends-with
 * and contains filters and is empty for any other filter type. Equality on Name or Uid splits the
 * "user@host" id into two column comparisons. Other attributes compare a table-qualified,
 * backquoted column against a quoted literal. Values pass through escape and column names through
 * quoteIdentifier before they are concatenated.
 */
package fr.seltatix.openicf.connectors.mysql;

import java.util.ArrayList;
import java.util.List;

import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.ContainsFilter;
import org.identityconnectors.framework.common.objects.filter.EndsWithFilter;
import org.identityconnectors.framework.common.objects.filter.EqualsFilter;
import org.identityconnectors.framework.common.objects.filter.Filter;
import org.identityconnectors.framework.common.objects.filter.FilterTranslator;
import org.identityconnectors.framework.common.objects.filter.StartsWithFilter;

/**
 * Simple implementation of FilterTranslator.
 * 
 */
public class MySQLFilterTranslator implements FilterTranslator<String> {
    /**
     * Must match the table in MySQLConnector.getItems, because the non-Name and non-Uid clauses
     * qualify columns with it.
     */
    private String table = "accountMysqlCC";

    // escapes a value for use inside a single-quoted SQL literal
    private static String escape(Object value) {
        // Backslashes are doubled first so the backslashes added for quotes are not doubled again;
        // O'Brien becomes O''Brien, and a null value becomes the text "null".
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    // quotes a column name for use as a MySQL identifier
    private static String quoteIdentifier(String name) {
        // Backquotes inside the name are doubled, so a`b becomes `a``b`.
        return "`" + name.replace("`", "``") + "`";
    }
   
    public List<String> translate(Filter filter) {
        List<String> queries = new ArrayList<String>();
        if (filter instanceof EqualsFilter) {
            Attribute a = ((EqualsFilter)filter).getAttribute();
            // Handle Name Attribute, convert name=(B)user@host 
            // to (MySQL)user=user and host=host  
            if (a instanceof Name) { 
                // Only the first value is used, and it is cast to String; the id "alice@localhost"
                // gives " user = 'alice' and host = 'localhost'".
                String id = (String)a.getValue().get(0);
                String user = MySQLUser.getUser(id);
                String host = MySQLUser.getHost(id);
                queries.add(" user = '" + escape(user) + "'"
                                     + " and host = '" + escape(host) + "'");
            } 
            // Handle Uid Attribute, convert uid=(B)user@host 
            // to (MySQL)user=user and host=host  
            else if (a instanceof Uid) { 
                String id = (String)a.getValue().get(0);
                String user = MySQLUser.getUser(id);
                String host = MySQLUser.getHost(id);
                queries.add(" user = '" + escape(user) + "'"
                                     + " and host = '" + escape(host) + "'");
            }
            // Code for normal attribute
            else {
                queries.add(table + "." + quoteIdentifier(a.getName()) + " = '" + escape(a.getValue().get(0))
                        + "'");
            }
        } else if ( filter instanceof StartsWithFilter ) {
            Attribute a = ((StartsWithFilter)filter).getAttribute();
            if (a instanceof Name) { 
                // Name and Uid are stored as two separate columns, so partial matching on the
                // combined id is rejected rather than translated.
                throw new UnsupportedOperationException(
                        "Not supported:" + filter.toString() + " ON " + a.getName());
            } else if (a instanceof Uid) { 
                throw new UnsupportedOperationException(
                        "Not supported:" + filter.toString() + " ON " + a.getName());
            }
            // A firstname starting with "Jo" gives accountMysqlCC.`firstname` LIKE 'Jo%'.
            queries.add(table + "." + quoteIdentifier(a.getName()) + " LIKE '" + escape(a.getValue().get(0))
                    + "%'");
        } else if ( filter instanceof EndsWithFilter ) {
            Attribute a = ((EndsWithFilter)filter).getAttribute();
            if (a instanceof Name) { 
                throw new UnsupportedOperationException(
                        "Not supported:" + filter.toString() + " ON " + a.getName());
            } else if (a instanceof Uid) { 
                throw new UnsupportedOperationException(
                        "Not supported:" + filter.toString() + " ON " + a.getName());
            }
            // The wildcard goes in front, so an ends-with "son" matches any value ending in son.
            queries.add(table + "." + quoteIdentifier(a.getName()) + " LIKE '%" + escape(a.getValue().get(0))
                    + "'");
        }  else if ( filter instanceof ContainsFilter ) {
            Attribute a = ((ContainsFilter)filter).getAttribute();
            if (a instanceof Name) { 
                throw new UnsupportedOperationException(
                        "Not supported:" + filter.toString() + " ON " + a.getName());
            } else if (a instanceof Uid) { 
                throw new UnsupportedOperationException(
                        "Not supported:" + filter.toString() + " ON " + a.getName());
            }
            // Wildcards on both sides match the value anywhere in the column.
            queries.add(table + "." + quoteIdentifier(a.getName()) + " LIKE '%" + escape(a.getValue().get(0))
                    + "%'");
        }
        
        // Empty when no branch matched, for example for And, Or or comparison filters.
        return queries;
    }
}
