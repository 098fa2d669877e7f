/*
 * Turns a single connector filter into a list of "name=pattern" query strings. Equality keeps the
 * value as is, while starts-with, ends-with and contains wrap it in ".*" as a regex-style
 * wildcard. Any other filter type, including composite ones, yields an empty list rather than an
 * error. Only the attribute's first value is ever read, so further values are ignored.
 */
package fr.seltatix.openicf.connectors.computing;

import java.util.ArrayList;
import java.util.List;

import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.ContainsFilter;
import org.identityconnectors.framework.common.objects.filter.EndsWithFilter;
import org.identityconnectors.framework.common.objects.filter.EqualsFilter;
import org.identityconnectors.framework.common.objects.filter.Filter;
import org.identityconnectors.framework.common.objects.filter.FilterTranslator;
import org.identityconnectors.framework.common.objects.filter.StartsWithFilter;

public class ComputingUserTranslator implements FilterTranslator<String> {

	@Override
	public List<String> translate(Filter filter) {
        List<String> queries = new ArrayList<String>();
        if(filter instanceof EqualsFilter) {
             Attribute a = ((EqualsFilter) filter).getAttribute();
             // An attribute "shell" with value "bash" becomes "shell=bash".
             queries.add(a.getName() + "=" + a.getValue().get(0));
        } else if(filter instanceof StartsWithFilter) {
             Attribute a = ((StartsWithFilter) filter).getAttribute();
             // The Uid can only be matched exactly, so any partial match on it is refused here
             // instead of being sent as a wildcard query.
             if(a instanceof Uid)
                 throw new UnsupportedOperationException("Not supported:" + ((StartsWithFilter) filter).getName()+" ON "+a.getName()); 
             else
                 queries.add(a.getName() + "=" + a.getValue().get(0) + ".*");
        } else if(filter instanceof EndsWithFilter) {
             Attribute a = ((EndsWithFilter) filter).getAttribute();
             if(a instanceof Uid)
                 throw new UnsupportedOperationException("Not supported:" + ((EndsWithFilter)filter).getName()+" ON "+a.getName()); 
             else
                 queries.add(a.getName() + "=.*" + a.getValue().get(0));
        } else if(filter instanceof ContainsFilter) {
             Attribute a = ((ContainsFilter) filter).getAttribute();
             if(a instanceof Uid)
                 throw new UnsupportedOperationException("Not supported:" + ((ContainsFilter)filter).getName()+" ON "+a.getName()); 
             else
                 queries.add(a.getName() + "=.*" + a.getValue().get(0) + ".*");
        } 
        
        return queries;
	}

}
