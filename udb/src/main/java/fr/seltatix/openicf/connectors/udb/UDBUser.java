/*
 * Describes user accounts and builds their query, which joins each account to its lab and, through
 * RELATIONS_AG, to every group it belongs to, so one account spans one row per group. The uid is
 * USER_ID and the name is LOGIN; fillExtra gathers the group names from those rows into a GROUPS
 * attribute.
 */
package fr.seltatix.openicf.connectors.udb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;

import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.ConnectorObjectBuilder;
import org.identityconnectors.framework.common.objects.ObjectClass;

public class UDBUser extends UDBObject {

    public static final String TABLE = "ACCOUNTS";
    public static final String UDB_ACCOUNT_PK = "ACCOUNT_ID";
    public static final String UDB_LOGIN = "LOGIN";
    public static final String UDB_UID = "USER_ID";
    public static final String UDB_LASTNAME = "NOM";
    public static final String UDB_FIRSTNAME = "PRENOM";
    public static final String UDB_EMAIL = "EMAIL";
    /**
     * Read from the joined LABO table, giving the short lab name.
     */
    public static final String UDB_LABO = "NOMCOURT";
    public static final String UDB_LASTLOGIN = "LASTLOGIN";
    public static final String UDB_EXPIRATIONDATE = "EXPIRATIONDATE";
    public static final String UDB_GROUP = "GROUPE";
    public static final String UDB_GROUPS = "GROUPS";
    
    public UDBUser(ObjectClass oc, ResultSet rs) {
	super(oc, rs);
    }

    /**
     * 
     * Defines the extra field that constitutes a User (AKA his groups).
     * Reads all remaining rows of the result set; no check is made that
     * they belong to the same user.
     * 
     */
    @Override
    public void fillExtra(ConnectorObjectBuilder builder, ResultSet rs) throws SQLException {
	HashSet<String> groups = new HashSet<String>();
	// The current row's group is taken before advancing, so the first row is not skipped; the
	// HashSet drops repeated names and keeps no order.
	groups.add(rs.getString(UDBUser.UDB_GROUP));
	// After this loop the result set is exhausted, so the caller cannot read any further rows from
	// it.
	while (rs.next()) {
	    groups.add(rs.getString(UDBUser.UDB_GROUP));
	}
	builder.addAttribute(AttributeBuilder.build(UDB_GROUPS, groups));
    }

    @Override
    public String getUDBId() {
	return getIdField();
    }

    @Override
    public String getUDBName() {
	return getNameField();
    }

    public String[] getOtherAttributes() {
	return new String[] { UDB_ACCOUNT_PK, UDB_LASTNAME, UDB_FIRSTNAME, UDB_EMAIL, UDB_LABO,
		UDB_LASTLOGIN, UDB_EXPIRATIONDATE, };
    }

    /**
     * Returns the SQL Query needed by a NORMAL Search.
     */
    public static String getQuery(String filter) {
	String query = "select * from " + TABLE + ", LABO, RELATIONS_AG, GROUPES ";
	query += " WHERE " + TABLE + ".LABO_ID = LABO.LABO_ID ";
	query += " AND RELATIONS_AG.ACCOUNT_ID = " + TABLE + ".ACCOUNT_ID ";
	// These are inner joins, so an account with no group link or no lab row is never returned.
	query += " AND RELATIONS_AG.GROUPE_ID = GROUPES.GROUPE_ID ";
	// Only accounts with USER_ID above 0 are returned.
	query += " AND " + TABLE + ".USER_ID > 0 ";

	if (filter != null) {
	    query += " AND " + filter;
	}
	return query;
    }

    public static String getIdField() {
	return UDB_UID;
    }

    public static String getNameField() {
	return UDB_LOGIN;
    }
}
