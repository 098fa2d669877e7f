/*
 * Account objects read from ACCOUNTS joined with LABO. The select list is the shared field list
 * plus USER_ID and LOGIN, and the same string is used again as the GROUP BY list. addAttributes
 * copies the five other columns of each row, and validate checks that the main group agrees with
 * the expiration date. isValidUid checks a numeric user id against the two allowed ranges.
 */
package fr.seltatix.openicf.connectors.computing;

import fr.seltatix.openicf.connectors.computing.AFS.AFS;
import fr.seltatix.openicf.connectors.computing.NIS.NIS;
import fr.seltatix.openicf.connectors.computing.UDB.UDB;
import fr.seltatix.openicf.connectors.computing.kerberos.KerberosPrincipal;
import fr.seltatix.openicf.connectors.computing.local.CSV;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.PredefinedAttributes;

public class ComputingUser extends ComputingObject implements UDB, NIS, AFS, KerberosPrincipal, CSV {
	
	public static final String TABLE = "ACCOUNTS";
  // LOCAL
	public static final String UDB_ACCOUNT_PK = "ACCOUNT_ID";
	public static final String UDB_LOGIN = "LOGIN";
	public static final String UDB_UID = "USER_ID";
	// UDB
	public static final String ATTR_LASTNAME = "NOM";
	public static final String ATTR_FIRSTNAME = "PRENOM";
	public static final String ATTR_EMAIL = "EMAIL";
	public static final String ATTR_LABO = "NOMCOURT";
	public static final String ATTR_EXPIRATIONDATE = "EXPIRATIONDATE";
	public static final String ATTR_EXPIRED = "EXPIRED";
	public static final String ATTR_HOMEPATH = "HOMEPATH";
	public static final String ATTR_HOMEQUOTA = "HOMEQUOTA";
	public static final String ATTR_HOMEUSED = "HOMEUSED";
	
	public ComputingUser(String uid,String login) {
		super(ObjectClass.ACCOUNT,uid,login);
	}
	
	/**
	 * Each listed column is copied: dates as UTC text, other values as strings, and NULL as an
	 * attribute with a null value.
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
	
	private static List<String> getOtherSelectFields() {
		// A new list on each call, filled by an anonymous ArrayList initializer. Its order sets
		// the order of the select and GROUP BY columns.
		return new ArrayList<String>(){{
			  add(UDB_ACCOUNT_PK);
        // UDB
        add(ATTR_LASTNAME);
        add(ATTR_FIRSTNAME);
        add(ATTR_EMAIL);
        add(ATTR_LABO);
      }};
	}
	
	@Override
	public String[] getOtherAttributes() {
		  List<String> l = getOtherSelectFields();
		  String[] otherAttributes = new String[l.size()];
		  l.toArray(otherAttributes);
		  return otherAttributes;
	}
	
	/**
	 * Example result: "ACCOUNTS.ACCOUNT_ID, NOM, PRENOM, EMAIL, NOMCOURT, USER_ID, LOGIN". Only
	 * ACCOUNT_ID is qualified with the table name.
	 */
	public static String getFields() {
	  String s = "";
	  for(String f : getOtherSelectFields()) {
	  	if(f.equals(UDB_ACCOUNT_PK)) s+= TABLE+".";
	  	s += f+", ";
	  }
	  s += UDB_UID +", "+ UDB_LOGIN;
	  return s;
  }
 	
 	public static String getQuerySelect() {
  	return "select " + getFields();
  }
	
	// SELECT statement to get user information
	@Deprecated
	public static String getQuery(String filter) {
		String query = getQuerySelect();
		query += " FROM "+TABLE+", "+ComputingLabo.TABLE+" ";
		// Joins each account to its lab on LABO_ID, and keeps only rows with USER_ID above zero.
		query += " WHERE "+TABLE+"."+ComputingLabo.UDB_ID+" = "+ComputingLabo.TABLE+"."+ComputingLabo.UDB_ID+" ";
		query += " AND "+TABLE+"."+ComputingUser.UDB_UID+" > 0 ";
		if(filter != null) query += " AND "+filter;
		// Every selected column is grouped, so identical rows produced by the join collapse into
		// one.
		query += " GROUP BY " + getFields();
		return query;
	}
	
	/**
	 * Adds rule checks to the base errors, which are reported in the ERRORS attribute when
	 * getConnectorObject(true) is called.
	 */
	public List<String> validate(ConnectorObject co) {
		List<String> errors = super.validate(co);
		String mainGroup = null;
		try {
			// The main group is the first value of the groups attribute. When that attribute is
			// missing or has no value, mainGroup stays null.
			mainGroup = (String)co.getAttributeByName(PredefinedAttributes.GROUPS_NAME).getValue().get(0);
		} catch (NullPointerException | IndexOutOfBoundsException npe) {
			errors.add("Main group is NULL");
		}
		try {
			// An expiration date in the past must go with main group "expuser", and a date in the
			// future with any other main group. A past date with main group "staff", or a future
			// date with "expuser", adds an error. A missing or unparsable date is an error only
			// when the main group is "expuser".
			Date expDate = parseDate((String)co.getAttributeByName(ComputingUser.ATTR_EXPIRATIONDATE).getValue().get(0), DATE_FORMAT);
			if(expDate.before(new Date()) != ComputingGroup.EXPIRATION_GROUP_NAME.equals(mainGroup)) {
				errors.add("Main group "+mainGroup+" and expiration "+expDate+" date do not match");
			}
		} catch(ParseException | NullPointerException e) {
			if(ComputingGroup.EXPIRATION_GROUP_NAME.equals(mainGroup)) {
				errors.add("Main group is 'expired' but expiration date is invalid or NULL");
			}
		}
  	return errors;
  }
	
	/**
	 * Bounds are exclusive except 40000: 301 to 5558 and 40000 to 59999 are valid, so 300, 5559
	 * and 60000 are not.
	 */
	public static boolean isValidUid(long uid) {
		if(uid > 300 && uid < 5559) return true;
		if(uid >= 40000 && uid < 60000) return true;
		return false;
	}

}
