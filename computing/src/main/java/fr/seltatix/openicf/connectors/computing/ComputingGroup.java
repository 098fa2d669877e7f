/*
 * Group objects read from GROUPES, joined with ACTIVITE and DISCIPLINE so that their labels
 * replace the ids. getQuery builds the SELECT, and addAttributes copies the non-id columns of each
 * row into the shared builder. isValidGid checks a numeric group id against the two allowed
 * ranges.
 */
package fr.seltatix.openicf.connectors.computing;

import fr.seltatix.openicf.connectors.computing.UDB.UDB;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.ObjectClass;

public class ComputingGroup extends ComputingObject implements UDB {
	
	public static final String TABLE = "GROUPES";
	// Fields
	public static final String UDB_ID = "GROUP_ID";
	public static final String UDB_NAME = "GROUPE";
	public static final String UDB_RESP = "RESP_ADMIN";
	public static final String UDB_WEB = "WEB";
	public static final String UDB_ACTIVITE = "ACTIVITE";
	public static final String UDB_DISCIPLINE = "DISCIPLINE";
	
	public static final String EXPIRATION_GROUP_NAME = "expuser";
	
	public ComputingGroup(String gid, String name) {
		super(ObjectClass.GROUP,gid,name);
	}
	/**
	 * Dates become UTC text through formatDate, other values become strings, and SQL NULL becomes
	 * an attribute with a null value, so every listed attribute is present. Each name must be a
	 * column label in getQuery, which is why ACTIVITE and DISCIPLINE are aliases there.
	 */
	public void addAttributes(ResultSet rs) throws SQLException {
		for(String field : getOtherAttributes()) {
			Object val = rs.getObject(field);
			if(val instanceof Date)
				m_builder.addAttribute(AttributeBuilder.build(field,formatDate((Date)val)));
			else if(val != null) 
				m_builder.addAttribute(AttributeBuilder.build(field,val.toString()));
			else
				m_builder.addAttribute(AttributeBuilder.build(field,(String)null));
		}
	}
	@Override
	public String[] getOtherAttributes() {
		return new String[] {UDB_RESP, UDB_WEB, UDB_ACTIVITE, UDB_DISCIPLINE};
	}
	public static String getQuery(String filter) {
		String query = "select "+UDB_NAME+", "+UDB_ID+", "+UDB_RESP+", "+UDB_WEB+", a.LIBELLE as "+UDB_ACTIVITE+", d.LIBELLE as "+UDB_DISCIPLINE+" ";
		query += " from "+TABLE+", ACTIVITE a, DISCIPLINE d ";
		query += " WHERE "+TABLE+".ACTIVITE_ID = a.ACTIVITE_ID ";
		query += " AND a.DISCIPLINE_ID = d.DISCIPLINE_ID ";
		// In SQL a NULL in FLAG_SUPP or ISVIRTUAL also fails "!= 1", so such rows are left out as
		// well.
		query += " AND "+TABLE+".FLAG_SUPP != 1 AND "+TABLE+".ISVIRTUAL != 1 ";
		// The filter is joined with AND and is expected as a fragment such as "GROUPES.GROUPE =
		// 'x'".
		if(filter != null) query += " AND "+filter;
		return query;
	}
	
	/**
	 * Both ranges include their ends: 101 and 280 are valid, while 281 and 1000 are not.
	 */
	public static boolean isValidGid(long gid) {
		if(gid >= 101 && gid <= 280) return true;
		if(gid >= 1001 && gid <= 5000) return true;
		return false;
	}

}
