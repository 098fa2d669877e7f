/*
 * Turns a search filter into query strings for executeQuery: an equality filter on the name or uid
 * attribute gives a one-element list holding that attribute's first value as text, and every other
 * filter gives an empty list.
 */
package fr.seltatix.openicf.connectors.zimbra;

import java.util.ArrayList;
import java.util.List;

import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.EqualsFilter;
import org.identityconnectors.framework.common.objects.filter.Filter;
import org.identityconnectors.framework.common.objects.filter.FilterTranslator;

/**
 * Zimbra Filter Translator.
 */
public class ZimbraFilterTranslator implements FilterTranslator<String> {

	public List<String> translate(Filter filter) {
		System.out.println("filter=" + filter);

		final List<String> queries = new ArrayList<String>();

		// Compound filters are not examined, so an And of two name equalities also yields an empty
		// list.
		if (filter instanceof EqualsFilter) {
			final Attribute a = ((EqualsFilter) filter).getAttribute();
			if (a instanceof Name) {
				queries.add(a.getValue().get(0).toString());
			} else if (a instanceof Uid) {
				queries.add(a.getValue().get(0).toString());
			}
		}
		return queries;
	}
}
