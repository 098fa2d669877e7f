package fr.seltatix.openicf.connectors.jsonrest.operation.filter;

import com.mongodb.client.model.Filters;

import fr.seltatix.openicf.attributes.mapping.AttributeMapper;
import fr.seltatix.openicf.attributes.mapping.MappingException;
import fr.seltatix.openicf.connectors.jsonrest.objectclass.JsonRestObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.BsonDocument;
import org.bson.BsonInt64;
import org.bson.BsonString;
import org.bson.codecs.BsonValueCodecProvider;
import org.bson.codecs.ValueCodecProvider;
import org.bson.codecs.configuration.CodecProvider;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.conversions.Bson;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.filter.AndFilter;
import org.identityconnectors.framework.common.objects.filter.AttributeFilter;
import org.identityconnectors.framework.common.objects.filter.ContainsFilter;
import org.identityconnectors.framework.common.objects.filter.EndsWithFilter;
import org.identityconnectors.framework.common.objects.filter.EqualsFilter;
import org.identityconnectors.framework.common.objects.filter.Filter;
import org.identityconnectors.framework.common.objects.filter.FilterTranslator;
import org.identityconnectors.framework.common.objects.filter.GreaterThanFilter;
import org.identityconnectors.framework.common.objects.filter.GreaterThanOrEqualFilter;
import org.identityconnectors.framework.common.objects.filter.LessThanFilter;
import org.identityconnectors.framework.common.objects.filter.LessThanOrEqualFilter;
import org.identityconnectors.framework.common.objects.filter.NotFilter;
import org.identityconnectors.framework.common.objects.filter.OrFilter;
import org.identityconnectors.framework.common.objects.filter.PresenceFilter;
import org.identityconnectors.framework.common.objects.filter.StartsWithFilter;

/**
 * Class to translate ICF filters into mongodb expected filters
 */
public class JsonRestFilterTranslator implements
		FilterTranslator<BsonDocument> {
	
	/** Object passed as constructor to allow attribute renaming, depending on the object */
	private Class<? extends JsonRestObject> clazz;

	/**
	 * objectClass controls how ICF attribute names are turned into native field names in attribute filters.
	 */
	public JsonRestFilterTranslator(Class<? extends JsonRestObject> objectClass) {
		this.clazz = objectClass;
	}

	public final Class<? extends JsonRestObject> getObjectClass() {
		return this.clazz;
	}
	
	/**
	 * Always returns a list with exactly one document. A null filter becomes an empty document,
	 * which matches every entry.
	 */
	@Override
	public List<BsonDocument> translate(Filter filter) {
		List<BsonDocument> queries = new ArrayList<BsonDocument>();
		
		// convert ICF filters into Bson queries
		Bson query; 
		if (filter==null) {
			// dummy object for empty request : return all entries 
			query = new BsonDocument();
		}
		else {
			query = toMongoDBFilter(filter);
		}
		
		// add filters specific to subclasses, if any
		query = addSpecficFilters(query);
				
		// wrap the query as a BsonDocument
		CodecRegistry cr = CodecRegistries.fromProviders(new CodecProvider[] {new BsonValueCodecProvider(), new ValueCodecProvider()});
		// BsonValueCodecProvider encodes the Bson values (BsonString, BsonInt64) and the regex
		// patterns built by Filters; ValueCodecProvider encodes the plain values of an equality
		// (String, Integer, Long, Boolean...).
		queries.add(query.toBsonDocument(BsonDocument.class, cr));

		return queries;
	}

	/**
	 * Hook that subclasses may override to add specific filters to the query
	 * @param query the original query perform
	 * @return the query, plus additional filters eventually added
	 */
	protected Bson addSpecficFilters(Bson query) {
		// The default returns the query unchanged. The hook also runs for the match-all case, so
		// filters added by a subclass restrict it as well.
		return query;
	}
    
    /** 
     * create BsonDocument from ICF filter
     */
	protected Bson toMongoDBFilter(Filter filter) {
		
		// Any filter type not listed here ends in IllegalArgumentException, which is not a
		// ConnectorException.
		if (filter instanceof AttributeFilter) {
			return toMongoDBFilter((AttributeFilter)filter);
		} else if (filter instanceof NotFilter) {
			return toMongoDBFilter((NotFilter)filter);
		} else if (filter instanceof AndFilter) {
			return toMongoDBFilter((AndFilter)filter);
		} else if (filter instanceof OrFilter) {
			return toMongoDBFilter((OrFilter)filter);
		} else if (filter instanceof PresenceFilter) {
			return toMongoDBFilter((PresenceFilter)filter);
		}
		else {
			throw new IllegalArgumentException("Not supported:" + filter.getClass().getSimpleName());		
		}
	}

	protected Bson toMongoDBFilter(AndFilter filter) {
		List<Bson> elementsOfQuery = new ArrayList<Bson>();
		for (Filter f: filter.getFilters()) {
			elementsOfQuery.add(toMongoDBFilter(f));
		}
		return Filters.and(elementsOfQuery);
	}

	protected Bson toMongoDBFilter(OrFilter filter) {
		List<Bson> elementsOfQuery = new ArrayList<Bson>();
		for (Filter f: filter.getFilters()) {
			elementsOfQuery.add(toMongoDBFilter(f));
		}
		return Filters.or(elementsOfQuery);
	}

	protected Bson toMongoDBFilter(NotFilter filter) {
		Filter subFilter = filter.getFilter();
		// A NOT around a presence test becomes $exists false, not a $not wrapping $exists.
		if (subFilter instanceof PresenceFilter) {
			try {
				return Filters.exists(AttributeMapper.toNativeAttributeName(this.clazz, ((PresenceFilter)subFilter).getName()), false);
			} catch (MappingException e) {
				throw new ConnectorException(e);
			}
		}
		else {
			return Filters.not(toMongoDBFilter(subFilter));
		}
	}

	protected Bson toMongoDBFilter(PresenceFilter filter) {
		try {
			return Filters.exists(AttributeMapper.toNativeAttributeName(this.clazz, filter.getName()));
		} catch (MappingException e) {
			throw new ConnectorException(e);
		}
	}
	
	protected Bson toMongoDBFilter(AttributeFilter filter) {
		Bson query;
		
		Attribute attribute = filter.getAttribute();
		String attributeName;
		try {
			// An unmapped attribute fails the whole translation with ConnectorException. The
			// update operation instead skips unmapped attributes.
			attributeName = AttributeMapper.toNativeAttributeName(this.clazz,attribute.getName());
		} catch (MappingException e) {
			throw new ConnectorException(e);
		}

		if (filter instanceof EqualsFilter) {
			// The filters use only the first value. Equality takes it with its own type; the string
			// filters below need a String, or the cast throws ClassCastException.
			query = Filters.eq(attributeName, attribute.getValue().get(0));			
		}
		else if (filter instanceof StartsWithFilter) {
			BsonString value = new BsonString((String)attribute.getValue().get(0));					
			// regex must start with '^' to be not equivalent to a 'contains' 
			query = Filters.regex(attributeName, "^" + Pattern.quote(value.getValue()));
		}
		else if (filter instanceof EndsWithFilter) {
			BsonString value = new BsonString((String)attribute.getValue().get(0));									
			// The value is quoted and anchored at the end only; "abc" becomes the pattern "\Qabc\E$".
			query = Filters.regex(attributeName, Pattern.quote(value.getValue()) + "$");
		}
		else if (filter instanceof ContainsFilter) {
			BsonString value = new BsonString((String)attribute.getValue().get(0));										
			// No anchors, so the quoted value may match anywhere in the field.
			query = Filters.regex(attributeName, Pattern.quote(value.getValue()));
		}
		else if (filter instanceof LessThanFilter) {
			// The comparison filters require an Integer value, widened to int64; 5 becomes
			// BsonInt64 5. A Long value throws ClassCastException.
			BsonInt64 value = new BsonInt64((Integer)attribute.getValue().get(0));
			query = Filters.lt(attributeName, value);
		}
		else if (filter instanceof LessThanOrEqualFilter) {
			BsonInt64 value = new BsonInt64((Integer)attribute.getValue().get(0));
			query = Filters.lte(attributeName, value);
		}
		else if (filter instanceof GreaterThanFilter) {
			BsonInt64 value = new BsonInt64((Integer)attribute.getValue().get(0));
			query = Filters.gt(attributeName, value);
		}
		else if (filter instanceof GreaterThanOrEqualFilter) {
			BsonInt64 value = new BsonInt64((Integer)attribute.getValue().get(0));
			query = Filters.gte(attributeName, value);
		}
		else {
			throw new IllegalArgumentException("Not supported:" + filter.getClass().getSimpleName() + " ON " + attributeName);
		}
		return query;
	}
}
