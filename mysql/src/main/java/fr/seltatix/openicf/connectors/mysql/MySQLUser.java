/*
 * Builds an ACCOUNT ConnectorObject from the current row of a ResultSet, reading each column by
 * name. The Uid and the Name are both the "user@host" id. getUser and getHost split that id back
 * apart for MySQLFilterTranslator. Equality and hashing depend only on the id, so two users with
 * the same user and host are equal whatever their other attributes.
 */
package fr.seltatix.openicf.connectors.mysql;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.ConnectorObjectBuilder;
import org.identityconnectors.framework.common.objects.ObjectClass;

/**
 * Represent a row from the account table as an  object.
 * 
 */
public class MySQLUser {

    /**
     * Object that corresponds to a mysql_user
     */
    protected ConnectorObject m_co;

    // ---------------------------------------------------------------
    // MySQL attributes
    public static final String USER = "user";
    /**
     * Each constant is used both as the column read from the row and as the attribute name in the
     * ConnectorObject; user and host form the id rather than attributes of their own.
     */
    public static final String HOST = "host";
    public static final String EMAIL = "email";
    public static final String FIRSTNAME = "firstname";
    public static final String LASTNAME = "lastname";
    public static final String OTRS = "otrs";
    public static final String LOCKED = "locked";
    public static final String WEBEMAIL = "webemail";
    public static final String WEBSITE = "website";
    // ---------------------------------------------------------------

    private String user;
    /**
     * Both fields are set in the constructor and never changed, so getId is stable after
     * construction.
     */
    private String host;

    /**
     * Reads the row the cursor is on, so the caller must already have called next(); an
     * SQLException is wrapped in a ConnectorException.
     */
    public MySQLUser(ResultSet rs) {
        // ---------------------------------------------------------------
        // creates connector object builder
        ConnectorObjectBuilder builder = new ConnectorObjectBuilder().setObjectClass(ObjectClass.ACCOUNT);
        try {
            user = rs.getString(USER);
            host = rs.getString(HOST);
            // Uid and Name get the same "user@host" value, which is why MySQLFilterTranslator
            // handles both the same way.
            builder.setUid(getId());
            builder.setName(getId());
            // getString returns null for an SQL NULL, and the attribute is built with that value.
            builder.addAttribute(AttributeBuilder.build(FIRSTNAME,
                    rs.getString(FIRSTNAME)));
            builder.addAttribute(AttributeBuilder.build(LASTNAME,
                    rs.getString(LASTNAME)));
            builder.addAttribute(AttributeBuilder.build(EMAIL, 
                    rs.getString(EMAIL)));
            builder.addAttribute(AttributeBuilder.build(OTRS, 
                    rs.getString(OTRS)));
            builder.addAttribute(AttributeBuilder.build(LOCKED, 
                    rs.getString(LOCKED)));
            builder.addAttribute(AttributeBuilder.build(WEBEMAIL, 
                    rs.getString(WEBEMAIL)));
            builder.addAttribute(AttributeBuilder.build(WEBSITE, 
                    rs.getString(WEBSITE)));

            m_co = builder.build();
            // ---------------------------------------------------------------
        } catch (SQLException e) {
            throw new ConnectorException(e);
        }
    }

    /**
     * Returns the ConnectorObject representing this MySQLUser.
     * 
     * @return the ConnectorObject representing this MySQLUser
     */
    public ConnectorObject getConnectorObject() {
        return m_co;
    }

    public String getName() {
        return getId();
    }

    public String getId() {
        // User "alice" and host "localhost" give "alice@localhost"; a null user gives
        // "null@localhost" through string concatenation.
        return user + "@" + host;
    }

    public static String getUser(String id) {
        // "alice@localhost" gives "alice"; an id with no "@" gives the whole string.
        return id.split("@")[0];
    }

    public static String getHost(String id) {
        // "alice@localhost" gives "localhost"; an id with no "@" splits into one element, so index
        // 1 throws ArrayIndexOutOfBoundsException.
        return id.split("@")[1];
    }
    
    public boolean equals(Object o) {
        if(o==null) {
            return false;
        }
        if(!(o instanceof MySQLUser)) {
            return false;
        }
        // Compares ids only, which keeps equals consistent with hashCode below.
        return ((MySQLUser) o).getId().equals(this.getId()); 
    }

    public int hashCode() {
        return getId().hashCode();
    }
}
