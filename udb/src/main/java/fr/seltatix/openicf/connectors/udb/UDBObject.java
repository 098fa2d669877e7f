/*
 * Builds one connector object from the current row of a result set. The subclass names the id,
 * name and extra columns; the constructor reads them by label and turns each into a string
 * attribute, and fillExtra may then add more. The result set must already be on a row when the
 * constructor runs.
 */
package fr.seltatix.openicf.connectors.udb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.ConnectorObjectBuilder;
import org.identityconnectors.framework.common.objects.ObjectClass;

public abstract class UDBObject {

    protected ConnectorObject m_co;

    private Object uid;

    public abstract String getUDBId();

    public abstract String getUDBName();

    public abstract String[] getOtherAttributes();

    /**
     * Constructor.
     * 
     * Creates a ConnectorObject representation from the resultset thanks to the
     * getUDBId, getUDBName and getOtherAttributes methods.
     */
    public UDBObject(ObjectClass oc, ResultSet rs) {

	TimeZone tz = TimeZone.getTimeZone("UTC");
	// Dates, including JDBC timestamps, which extend Date, are written in UTC at minute precision,
	// so seconds are dropped.
	DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'"); // Quoted
									// "Z"
									// to
									// indicate
									// UTC,
									// no
									// timezone
									// offset
	df.setTimeZone(tz);

	ConnectorObjectBuilder builder = new ConnectorObjectBuilder().setObjectClass(oc);

	try {
	    // The id column must not be null, since toString is called on it to build the Uid.
	    uid = rs.getObject(getUDBId());
	    builder.setUid(uid.toString());
	    builder.setName(rs.getString(getUDBName()));

	    for (String field : getOtherAttributes()) {
		Object val = rs.getObject(field);
		if (val instanceof Date) { // convert to UTC date
		    builder.addAttribute(AttributeBuilder.build(field,
			    new Object[] { df.format((Date) val) }));
		} else if (val != null) { // Boolean, String and Numbers
		    builder.addAttribute(AttributeBuilder.build(field, new Object[] { val.toString() }));
		} else { // NULL case
		    // A null column still yields the attribute, holding a single null value.
		    builder.addAttribute(AttributeBuilder
			    .build(field, new Object[] { null }));
		}
	    }

	    fillExtra(builder, rs);

	    m_co = builder.build();
	} catch (SQLException e) {
	    // SQL failures are rethrown as the framework's ConnectorException.
	    throw new ConnectorException(e);
	}
    }

    public ConnectorObject getConnectorObject() {
	return m_co;
    }

    public Object getUid() {
	return uid;
    }

    public String getName() {
	return m_co.getName().getNameValue();
    }

    public Object getAttribute(String attr) {
	// Returns the first value; for an attribute built from a null column this is null.
	return m_co.getAttributeByName(attr).getValue().get(0);
    }

    public void fillExtra(ConnectorObjectBuilder builder, ResultSet rs) throws SQLException {}
}
