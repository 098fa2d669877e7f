/*
 * Turns an OpenICF filter tree into a single MongoDB query document, replacing each OpenICF
 * attribute name with the native field name that AttributeMapper gives for the object class passed
 * to the constructor. translate walks the tree recursively. And and Or filters become $and and $or
 * over their translated children. Not becomes $not, or $exists false when it wraps a presence
 * test. Attribute comparisons become equality, quoted regex or lt/lte/gt/gte conditions. The
 * combined query then passes through addSpecficFilters, which subclasses override to append fixed
 * conditions, before it is encoded to a BsonDocument.
 */
package fr.seltatix.openicf.connectors.reseda.operation.filter;

import com.mongodb.client.model.Filters;

import fr.seltatix.openicf.attributes.mapping.AttributeMapper;
import fr.seltatix.openicf.attributes.mapping.MappingException;
import fr.seltatix.openicf.connectors.reseda.objectclass.AbstractResedaObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.BsonDocument;
import org.bson.BsonInt64;
import org.bson.BsonString;
import org.bson.codecs.BsonValueCodecProvider;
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

public class ResedaFilterTranslator implements FilterTranslator<BsonDocument> {

    /**
     * Object class handed to every AttributeMapper lookup, so the same OpenICF attribute name can
     * map to different native fields per subclass.
     */
    private Class<? extends AbstractResedaObject> m_class;

    public ResedaFilterTranslator(Class<? extends AbstractResedaObject> clazz) {
        m_class = clazz;
    }

    @Override
    public List<BsonDocument> translate(Filter filter){
        // The returned list always holds exactly one document, since the whole filter tree is
        // folded into a single query.
        List<BsonDocument> queries = new ArrayList<BsonDocument>();

        // If no filter: throw exception
        if ( filter == null){
            // A null filter is rejected, so callers never get a match-everything query from this
            // translator.
            throw new UnsupportedOperationException("Not supported: NO FILTER");
        }

        // convert filter to bson query
        Bson query = toMongoDBFilter(filter);

        // add specific filters to the filter
        query = addSpecficFilters(query);

        // convert bson to bson document
        CodecRegistry cr = CodecRegistries.fromProviders(new BsonValueCodecProvider());
        // The registry only knows BSON value types, which is enough because every value placed in
        // the query is already a BsonString or BsonInt64.
        queries.add( query.toBsonDocument(BsonDocument.class, cr) );

        return queries;
    }

    /**
     * Hook applied once to the whole translated query; the base version returns it unchanged,
     * while subclasses wrap it in an $and with their own conditions.
     */
    protected Bson addSpecficFilters(Bson query){
        return query;
    }

    /**
     * Dispatches on the runtime filter type to the matching overload; any other filter type throws
     * UnsupportedOperationException naming its class.
     */
    private Bson toMongoDBFilter(Filter filter) {

        if( filter instanceof AttributeFilter){
            return toMongoDBFilter((AttributeFilter)filter);
        }else if ( filter instanceof NotFilter){
            return toMongoDBFilter((NotFilter)filter);
        }else if ( filter instanceof  AndFilter){
            return toMongoDBFilter((AndFilter)filter);
        }else if ( filter instanceof OrFilter){
            return toMongoDBFilter((OrFilter)filter);
        }else if ( filter instanceof PresenceFilter){
            return toMongoDBFilter((PresenceFilter)filter);
        }
        else{
            throw new UnsupportedOperationException("Not supported:" + filter.getClass().getSimpleName());
        }
    }

    /*
     * If the filter is an And, then use BsonOperator: $and
     */
    private Bson toMongoDBFilter(AndFilter filter) {
        // unpack each filter of the AndFilter
        List<Bson> elementsOfQuery = new ArrayList<Bson>();
        for(Filter f : filter.getFilters()){
            // Children are translated recursively, so nested And/Or/Not filters keep their
            // structure in the resulting query.
            elementsOfQuery.add( toMongoDBFilter(f) );
        }
        // For example, And(Equals(a,"x"), Equals(b,"y")) gives {$and: [{a: "x"}, {b: "y"}]} with a
        // and b replaced by their native names.
        return Filters.and(elementsOfQuery);

    }
    /*
     * If the filter is an Or, then use BsonOperator: $or
     */
    private Bson toMongoDBFilter(OrFilter filter) {
        // unpack each filter of the OrFilter
        List<Bson> elementsOfQuery = new ArrayList<Bson>();
        for(Filter f : filter.getFilters()){
            elementsOfQuery.add( toMongoDBFilter(f) );
        }
        return Filters.or(elementsOfQuery);
    }

    /*
     * If the filter is a Not, then use BsonOperator: $not
     * Exception : If it is Not(PresenceFilter), then use BsonOperator: $exists false to verify absence of a key
     */
    private Bson toMongoDBFilter(NotFilter filter) {
        // unpack the eventual filter : if Presence , use BsonOperator : $exists false
        Filter subFilter = filter.getFilter();
        // Not(Presence(x)) becomes {x: {$exists: false}} directly, matching documents where the
        // native field is absent.
        if( subFilter instanceof PresenceFilter ){
            try {
                return Filters.exists(AttributeMapper.toNativeAttributeName(m_class, ((PresenceFilter)subFilter).getName()), false);
            } catch (MappingException e) {
                throw new ConnectorException(e);
            }
        }

        // unpack the filter : use BsonOperator: $not
        return Filters.not(toMongoDBFilter(filter.getFilter()));
    }

    /*
     * If the filter is a Presence, then use BsonOperator: $exists true
     */
    private Bson toMongoDBFilter(PresenceFilter filter) {
        try {
            // Like attribute filters, test the native field name, not the OpenICF one.
            return Filters.exists(AttributeMapper.toNativeAttributeName(m_class, filter.getName()));
        } catch (MappingException e) {
            throw new ConnectorException(e);
        }
    }

    /*
     * Each OpenICF attribute is converted to Mongodb attribute
     */
    private Bson toMongoDBFilter(AttributeFilter filter) {
        Bson query;

        Attribute attribute = filter.getAttribute();
        // get Mongodb attribute name
        String attributeName;
        try {
            // The name is mapped before the filter type is checked, so an unmapped attribute fails
            // with ConnectorException even for comparison types that are not supported.
            attributeName = AttributeMapper.toNativeAttributeName(m_class, attribute.getName());
        } catch (MappingException e) {
            throw new ConnectorException(e);
        }

        // check filter type to add the appropriate BsonOperator
        if ( filter instanceof EqualsFilter){
            // Only the first value of the attribute is used, and it must be a String, otherwise
            // the cast throws ClassCastException.
            BsonString attributeValue = new BsonString( (String)attribute.getValue().get(0));
            query = Filters.eq(attributeName, attributeValue);
        }
        else if ( filter instanceof StartsWithFilter){
            BsonString attributeValue = new BsonString( (String)attribute.getValue().get(0));
            // Pattern.quote makes the value literal: "a.b" gives the regex ^\Qa.b\E, which matches
            // "a.bc" but not "axbc".
            query = Filters.regex(attributeName, "^" + Pattern.quote(attributeValue.getValue()));
        }
        else if ( filter instanceof EndsWithFilter){
            BsonString attributeValue = new BsonString( (String)attribute.getValue().get(0) );
            // The anchor goes after the quoted block, for example ".com" gives \Q.com\E$.
            query = Filters.regex(attributeName,  Pattern.quote(attributeValue.getValue()) + "$");
        }
        else if ( filter instanceof ContainsFilter){
            BsonString attributeValue = new BsonString( (String)attribute.getValue().get(0) );
            // With no anchor, the quoted value may match anywhere in the field.
            query = Filters.regex(attributeName,  Pattern.quote(attributeValue.getValue()));
        }
        else if ( filter instanceof LessThanFilter){
            // The value must be an Integer, which is widened to a 64-bit BSON integer, for example
            // 5 becomes BsonInt64 5. A Long or String value throws ClassCastException.
            BsonInt64 attributeValue = new BsonInt64( (Integer)attribute.getValue().get(0) );
            query = Filters.lt(attributeName, attributeValue);
        }
        else if ( filter instanceof LessThanOrEqualFilter){
            BsonInt64 attributeValue = new BsonInt64( (Integer)attribute.getValue().get(0) );
            query = Filters.lte(attributeName, attributeValue);
        }
        else if ( filter instanceof GreaterThanFilter){
            BsonInt64 attributeValue = new BsonInt64( (Integer)attribute.getValue().get(0) );
            query = Filters.gt(attributeName, attributeValue);
        }
        else if ( filter instanceof GreaterThanOrEqualFilter){
            BsonInt64 attributeValue = new BsonInt64( (Integer)attribute.getValue().get(0) );
            query = Filters.gte(attributeName, attributeValue);
        }
        else{
            // The message names the native field, not the OpenICF attribute.
            throw new UnsupportedOperationException("Not supported:" + filter.getClass().getSimpleName()
                    + " ON " + attributeName);
        }

        return query;
    }
}
