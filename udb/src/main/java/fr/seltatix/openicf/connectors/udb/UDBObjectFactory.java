/*
 * Dispatches on the object class to the user, group or lab type: one method builds a connector
 * object from a row, one builds the search query, and one builds the filter translator. Each
 * method checks the same three classes in the same order, so a new object class needs a branch in
 * all three. Any other class raises UnsupportedOperationException.
 */
package fr.seltatix.openicf.connectors.udb;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.filter.FilterTranslator;

public class UDBObjectFactory {

    /**
     * Create a ConnectorObject object for each entity (User, Group or Labo)
     */
    public static ConnectorObject createConnectorObject(ObjectClass oc, ResultSet rs)
	    throws SQLException {

	if (oc.is(ObjectClass.ACCOUNT_NAME)) {
	    return (new UDBUser(oc, rs).getConnectorObject());
	} else if (oc.is(ObjectClass.GROUP_NAME)) {
	    return (new UDBGroup(oc, rs).getConnectorObject());
	} else if (oc.is(UDBLabo.TABLE)) {
	    return (new UDBLabo(oc, rs).getConnectorObject());
	}

	throw new UnsupportedOperationException("ObjectClass: '" + oc.getObjectClassValue()
		+ "' is not supported");
    }

    /**
     * Returns the appropriate SQL Query
     */
    public static String createQuery(ObjectClass oc, String filter) {

	if (oc.is(ObjectClass.ACCOUNT_NAME)) {
	    return UDBUser.getQuery(filter);
	} else if (oc.is(ObjectClass.GROUP_NAME)) {
	    return UDBGroup.getQuery(filter);
	} else if (oc.is(UDBLabo.TABLE)) {
	    return UDBLabo.getQuery(filter);
	}
	throw new UnsupportedOperationException("ObjectClass: '" + oc.getObjectClassValue()
		+ "' is not supported");
    }

    /**
     * Create the appropriate FilterTranslator
     */
    public static FilterTranslator<String> createFilterTranslator(ObjectClass oc,
	    OperationOptions options) {

	if (oc.is(ObjectClass.ACCOUNT_NAME)) {
	    // Each translator gets the table and the same id and name columns that the object type
	    // reads, so filters and row mapping agree; the options argument is not used.
	    return new UDBFilterTranslator(UDBUser.TABLE, UDBUser.getIdField(), UDBUser
		    .getNameField());
	} else if (oc.is(ObjectClass.GROUP_NAME)) {
	    return new UDBFilterTranslator(UDBGroup.TABLE, UDBGroup.getIdField(), UDBGroup
		    .getNameField());
	} else if (oc.is(UDBLabo.TABLE)) {
	    return new UDBFilterTranslator(UDBLabo.TABLE, UDBLabo.getIdField(), UDBLabo
		    .getNameField());
	}

	throw new UnsupportedOperationException("ObjectClass: '" + oc.getObjectClassValue()
		+ "' is not supported");
    }
}
