/*
 * Describes the group rows of the GROUPES table and builds their search query, joining each group
 * to its activity and that activity's discipline so that both labels come back as named columns.
 * The group name is the GROUPE column and the uid is GROUP_ID.
 */
package fr.seltatix.openicf.connectors.udb;

import java.sql.ResultSet;

import org.identityconnectors.framework.common.objects.ObjectClass;

public class UDBGroup extends UDBObject {

    public static final String TABLE = "GROUPES";
    public static final String UDB_ID = "GROUP_ID";
    public static final String UDB_NAME = "GROUPE";
    public static final String UDB_RESP = "RESP_ADMIN";
    public static final String UDB_WEB = "WEB";
    public static final String UDB_ACTIVITE = "ACTIVITE";
    public static final String UDB_DISCIPLINE = "DISCIPLINE";

    public UDBGroup(ObjectClass oc, ResultSet rs) {
	super(oc, rs);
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
	return new String[] { UDB_RESP, UDB_WEB, UDB_ACTIVITE, UDB_DISCIPLINE, };
    }

    /**
     * Returns the SQL Query needed by a NORMAL Search.
     */
    public static String getQuery(String filter) {
	String query = "select " + UDB_NAME + ", " + UDB_ID;
	query += ", " + UDB_RESP;
	query += ", " + UDB_WEB;
	query += ", a.LIBELLE as " + UDB_ACTIVITE;
	query += ", d.LIBELLE as " + UDB_DISCIPLINE + " ";

	query += " from " + TABLE + ", ACTIVITE a, DISCIPLINE d ";
	// These are inner joins, so a group with no matching activity or discipline row is never
	// returned.
	query += " WHERE " + TABLE + ".ACTIVITE_ID = a.ACTIVITE_ID ";
	query += " AND a.DISCIPLINE_ID = d.DISCIPLINE_ID ";
	if (filter != null) {
	    // The filter must be a complete condition; it is joined with AND after the join
	    // conditions.
	    query += " AND " + filter;
	}
	return query;
    }

    public static String getIdField() {
	return UDB_ID;
    }

    public static String getNameField() {
	return UDB_NAME;
    }
}
