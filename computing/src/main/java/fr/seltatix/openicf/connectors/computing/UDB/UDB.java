/*
 * Declares objects that load extra attributes from a JDBC result row and report those other
 * attribute names.
 */
package fr.seltatix.openicf.connectors.computing.UDB;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface UDB {
    
    public abstract void addAttributes(ResultSet rs) throws SQLException;
    
    public abstract String[] getOtherAttributes();
    

}
