/*
 * Base class wrapping a ConnectorObjectBuilder that is seeded with the object class, uid and name.
 * Subclasses add attributes into the shared builder. getConnectorObject builds the result and, on
 * request, adds an ERRORS attribute from validate, which subclasses override. The static helpers
 * convert between Date and the UTC text form of DATE_FORMAT.
 */
package fr.seltatix.openicf.connectors.computing;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.ConnectorObjectBuilder;
import org.identityconnectors.framework.common.objects.ObjectClass;

public abstract class ComputingObject {
	
	/**
	 * Subclasses write their row attributes straight into this builder, and every
	 * getConnectorObject call builds from it.
	 */
	protected ConnectorObjectBuilder m_builder;
	
	private Object uid;
	private String name;
	
	public static final String ATTR_VALIDATION_ERRORS = "ERRORS";
	
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm'Z'";
	
	public ComputingObject(ObjectClass oc, String uid, String name) {
		m_builder = new ConnectorObjectBuilder().setObjectClass(oc);
		this.uid = uid;
		this.name = name;
		m_builder.setUid(uid);
		m_builder.setName(name);
	}
	
	public void addAttributes(ConnectorObject co) {
		m_builder.add(co);
	}
	
	public void addAttributes(Collection<Attribute> attrs) {
		m_builder.addAttributes(attrs);
	}
	
	public void addAttributes(Set<Attribute> set) {
		m_builder.addAttributes(set);
	}

	public ConnectorObject getConnectorObject() {
		return getConnectorObject(false);
	}
	
	/**
	 * Uid and name are set again so that this object's own values win over any that were merged in
	 * from another ConnectorObject.
	 */
	public ConnectorObject getConnectorObject(Boolean validate) {
		m_builder.setUid((String)uid);
		m_builder.setName(name);
		ConnectorObject o = m_builder.build();
		// Without validation no ERRORS attribute is added.
		if(!validate) return o;
		List<String> errors = validate(o);
		// ERRORS stays in the builder, so later builds keep it as well. It is an empty list when
		// nothing failed.
		m_builder.addAttribute(ATTR_VALIDATION_ERRORS,errors);
		return m_builder.build();
	}
	
	/**
	 * The default finds no errors and returns a new mutable list, so overrides can append to it.
	 */
	public List<String> validate(ConnectorObject co) {
		return new ArrayList<String>();
  }
  
	
	public Object getUid() {
		return uid;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Builds the whole object on each call. A missing attribute raises NullPointerException, which
	 * becomes null.
	 */
	public Object getAttribute(String attr) {
		try {
			return getConnectorObject().getAttributeByName(attr).getValue().get(0);
		} catch (NullPointerException npe) {
			return null;
		}
	}
	
	/**
	 * Any failure, such as a missing attribute, a value that is not a String or unparsable text,
	 * gives null.
	 */
	public Date getDateAttribute(String attr) {
		try {
			return parseDate((String)getAttribute(attr),DATE_FORMAT);
		} catch (Exception e) {
			return null;
		}
	}
	

	public static Date parseDate(String s, String format) throws ParseException {
		// Parses in UTC, as formatDate writes. The 'Z' in DATE_FORMAT is a literal; a zone in the
		// format itself still wins.
		DateFormat df = new SimpleDateFormat(format);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df.parse(s);
	}

	/**
	 * Re-renders text from the given format into DATE_FORMAT, reading it as UTC.
	 */
	public static String formatDate(String s, String format) throws ParseException {
		return formatDate(parseDate(s,format));
	}
	
	/**
	 * Seconds and milliseconds are dropped, so a time of 14:05:59 UTC renders as "...T14:05Z" and
	 * parses back as 14:05:00.
	 */
	public static String formatDate(Date d) {
		TimeZone tz = TimeZone.getTimeZone("UTC");
		DateFormat df = new SimpleDateFormat(DATE_FORMAT); // Quoted "Z" to indicate UTC, no timezone offset
		df.setTimeZone(tz);
		return df.format(d);
	}
	
}
