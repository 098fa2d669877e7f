/*
 * Turns one connector search filter into SQL WHERE fragments for a single table, which the object
 * classes then append after their own join conditions. Equality, starts-with, ends-with and
 * contains filters are handled, and any other filter type yields an empty list. Values are quoted
 * and escaped here. Name and Uid map to the name and id columns given at construction, while any
 * other attribute name must pass an identifier check.
 */
package fr.seltatix.openicf.connectors.udb;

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

public class UDBFilterTranslator implements FilterTranslator<String> {

    private String table;
    private String nameAttr;
    private String uidAttr;

    public UDBFilterTranslator(String table, String uidAttribute, String nameAttribute) {
	this.table = table;
	this.nameAttr = nameAttribute;
	this.uidAttr = uidAttribute;
    }

    /**
     * Escapes single quotes so the value stays inside a quoted SQL literal.
     */
    private static String escape(Object value) {
	return String.valueOf(value).replace("'", "''");
    }

    /**
     * Escapes a value for a LIKE pattern whose ESCAPE character is a backslash, so % and _ match
     * themselves.
     */
    private static String escapeLike(Object value) {
	// Backslashes are doubled before % and _ get their own backslash, otherwise the escapes just
	// added would be doubled too; quotes are doubled last. Example: a_b%c becomes a\_b\%c.
	return escape(String.valueOf(value).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_"));
    }

    /**
     * Returns the qualified column for an attribute name, which must be a plain SQL identifier.
     */
    private String column(String name) {
	// Rejects names that contain spaces, quotes or dots, such as x OR 1=1, with
	// IllegalArgumentException; the Name and Uid branches skip this check because their columns
	// come from the constructor.
	if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_$#]*")) {
	    throw new IllegalArgumentException("Invalid attribute name: " + name);
	}
	return table + "." + name;
    }

    @Override
    public List<String> translate(Filter filter) {

	List<String> queries = new ArrayList<String>();

	if (filter instanceof EqualsFilter) {
	    Attribute attribute = ((EqualsFilter) filter).getAttribute();

	    if (attribute instanceof Name) {
		// Only the first value of the attribute is used. Example: a Name of a'b on accounts gives
		// ACCOUNTS.LOGIN = 'a''b'.
		queries.add(table + "." + nameAttr + " = '" + escape(attribute.getValue().get(0)) + "'");
	    } else if (attribute instanceof Uid) {
		// The lab id column holds text codes, so its value is quoted; the other tables compare a
		// numeric id, and a non-numeric Uid makes Long.parseLong throw NumberFormatException.
		if (table.equals(UDBLabo.TABLE)) {
		    queries.add(table + "." + uidAttr + " = '" + escape(attribute.getValue().get(0)) + "'");
		} else {
		    queries.add(table + "." + uidAttr + " = "
			    + Long.parseLong(String.valueOf(attribute.getValue().get(0)).trim()));
		}
	    } else {
		queries.add(column(attribute.getName()) + " = '" + escape(attribute.getValue().get(0))
			+ "'");
	    }

	} else if (filter instanceof StartsWithFilter) {
	    Attribute attribute = ((StartsWithFilter) filter).getAttribute();

	    if (attribute instanceof Name) {
		// Example: starts-with ab on accounts gives ACCOUNTS.LOGIN LIKE 'ab%' ESCAPE '\', where
		// the ESCAPE clause makes the backslashes added by escapeLike mark literal characters.
		queries.add(table + "." + nameAttr + " LIKE '" + escapeLike(attribute.getValue().get(0)) + "%' ESCAPE '\\'");
	    } else if (attribute instanceof Uid) {
		// Uid supports only exact matching.
		throw new UnsupportedOperationException("Not supported:"
			+ ((StartsWithFilter) filter).getName() + " ON " + attribute.getName());
	    } else {
		queries.add(column(attribute.getName()) + " LIKE '" + escapeLike(attribute.getValue().get(0))
			+ "%' ESCAPE '\\'");
	    }

	} else if (filter instanceof EndsWithFilter) {
	    Attribute attribute = ((EndsWithFilter) filter).getAttribute();

	    if (attribute instanceof Name) {
		queries.add(table + "." + nameAttr + " LIKE '%" + escapeLike(attribute.getValue().get(0)) + "' ESCAPE '\\'");
	    } else if (attribute instanceof Uid) {
		throw new UnsupportedOperationException("Not supported:"
			+ ((EndsWithFilter) filter).getName() + " ON " + attribute.getName());
	    } else {
		queries.add(column(attribute.getName()) + " LIKE '%" + escapeLike(attribute.getValue().get(0))
			+ "' ESCAPE '\\'");
	    }

	} else if (filter instanceof ContainsFilter) {
	    Attribute attribute = ((ContainsFilter) filter).getAttribute();
	    if (attribute instanceof Name) {
		queries.add(table + "." + nameAttr + " LIKE '%" + escapeLike(attribute.getValue().get(0)) + "%' ESCAPE '\\'");
	    } else if (attribute instanceof Uid) {
		throw new UnsupportedOperationException("Not supported:"
			+ ((ContainsFilter) filter).getName() + " ON " + attribute.getName());
	    } else {
		queries.add(column(attribute.getName()) + " LIKE '%" + escapeLike(attribute.getValue().get(0))
			+ "%' ESCAPE '\\'");
	    }
	}

	return queries;
    }

}
