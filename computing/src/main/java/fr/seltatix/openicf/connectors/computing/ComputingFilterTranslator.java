/*
 * Translates search filters on one table into SQL condition fragments, each prefixed with the
 * table name. A Name attribute maps to the configured name column, a Uid to the uid column, and
 * any other attribute to its own name once that passes the identifier check. Values go inside
 * single-quoted literals with their quotes doubled. The returned list holds at most one fragment,
 * and a filter of any other kind, such as And, Or or Not, yields an empty list.
 */
package fr.seltatix.openicf.connectors.computing;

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

public class ComputingFilterTranslator implements FilterTranslator<String> {
	
	private String table;
	private String nameAttr;
	private String uidAttr;
	
	/**
	 * Parameter order is table, uid column, then name column, which is the order
	 * ComputingObjectFactory passes them in.
	 */
	public ComputingFilterTranslator(String table,String uidAttribute, String nameAttribute) {
		this.table = table;
		this.nameAttr = nameAttribute;
		this.uidAttr = uidAttribute;
	}
	
	// Doubles single quotes so a value cannot end the SQL string literal
	private static String escape(Object value) {
		// Example: the value O'Brien becomes O''Brien, so the SQL reads 'O''Brien'.
		return String.valueOf(value).replace("'", "''");
	}
	
	// Accepts only plain SQL identifiers as column names
	private static String column(String name) {
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException("Invalid attribute name: " + name);
		}
		for (char c : name.toCharArray()) {
			// Only letters, digits, '_', '$' and '#' pass, so a name such as "FIRST-NAME" or "A.B"
			// throws instead of being placed in the SQL.
			if (!(Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#')) {
				throw new IllegalArgumentException("Invalid attribute name: " + name);
			}
		}
		return name;
	}
	
	public List<String> translate(Filter filter) {
	  List<String> queries = new ArrayList<String>();
		
		if(filter instanceof EqualsFilter) {
			Attribute a = ((EqualsFilter)filter).getAttribute();
			if(a instanceof Name)
				queries.add(table+"."+nameAttr+" = '"+escape(a.getValue().get(0))+"'");
			else if(a instanceof Uid){
				// LABO uses its text CODE column as uid, so the value is quoted; other tables have
				// a numeric uid. Example: Uid "42" on GROUPES gives "GROUPES.GROUP_ID = 42", while
				// a non-numeric uid makes Long.parseLong throw NumberFormatException.
				if(table.equals(ComputingLabo.TABLE)) {
					queries.add(table+"."+uidAttr+" = '"+escape(a.getValue().get(0))+"'");
				} else {
					queries.add(table+"."+uidAttr+" = "+Long.parseLong(String.valueOf(a.getValue().get(0))));
				}
			}
			else
				queries.add(table+"."+column(a.getName())+" = '"+escape(a.getValue().get(0))+"'");
		} 
		else if(filter instanceof StartsWithFilter) {
			Attribute a = ((StartsWithFilter)filter).getAttribute();
			// Example: a starts-with filter on Name "abc" for GROUPES gives "GROUPES.GROUPE LIKE
			// 'abc%'". A Uid may only be matched exactly, so a partial match on it throws.
			if(a instanceof Name)
				queries.add(table+"."+nameAttr+" LIKE '"+escape(a.getValue().get(0))+"%'");
			else if(a instanceof Uid)
				throw new UnsupportedOperationException("Not supported:"+((StartsWithFilter)filter).getName()+" ON "+a.getName());
			else
				queries.add(table+"."+column(a.getName())+" LIKE '"+escape(a.getValue().get(0))+"%'");
		}
		else if(filter instanceof EndsWithFilter) {
			Attribute a = ((EndsWithFilter)filter).getAttribute();
			if(a instanceof Name)
				queries.add(table+"."+nameAttr+" LIKE '%"+escape(a.getValue().get(0))+"'");
			else if(a instanceof Uid)
				throw new UnsupportedOperationException("Not supported:"+((EndsWithFilter)filter).getName()+" ON "+a.getName());
			else
				queries.add(table+"."+column(a.getName())+" LIKE '%"+escape(a.getValue().get(0))+"'");
		}
		else if(filter instanceof ContainsFilter) {
			Attribute a = ((ContainsFilter)filter).getAttribute();
			if(a instanceof Name)
				queries.add(table+"."+nameAttr+" LIKE '%"+escape(a.getValue().get(0))+"%'");
			else if(a instanceof Uid)
				throw new UnsupportedOperationException("Not supported:"+((ContainsFilter)filter).getName()+" ON "+a.getName());
			else
				queries.add(table+"."+column(a.getName())+" LIKE '%"+escape(a.getValue().get(0))+"%'");
		}
		// The list is empty when the filter was none of the four handled kinds.
		return queries;
	}
}
