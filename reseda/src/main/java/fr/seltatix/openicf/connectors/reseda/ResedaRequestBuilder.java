/*
 * Builds GET requests for the two REST collections. The constructor fixes a versioned path for the
 * collection, the fluent setters record optional query, keys, sort, limit and skip values, and
 * find or read turns them into a URI with query parameters. For example, root R with "users" gives
 * R/v1/users/v1/, which find extends to R/v1/users/v1/find.json.
 */
package fr.seltatix.openicf.connectors.reseda;

import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.bson.BsonDocument;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.ConnectorException;

public class ResedaRequestBuilder {
    
    protected static final Log _logger =
            Log.getLog(ResedaRequestBuilder.class);
    
    // *******************************************************************************
    //  Collection names - Web-Service
    // *******************************************************************************
    public static final String WS_VERSION = "v1",
            COLLECTION_USERS = "users",
            COLLECTION_USERS_VERSION = "v1",
            COLLECTION_STRUCTURES = "structures",
            COLLECTION_STRUCTURES_VERSION = "v2";
    // *******************************************************************************
    //  Operation names
    // *******************************************************************************
    public static final String OPERATION_FIND = "find.json",
            OPERATION_COUNT = "count.json";
    
    // *******************************************************************************
    //  Request Members
    // *******************************************************************************
    private String m_path;
    /**
     * Null or empty documents are left out of the URI entirely.
     */
    private BsonDocument m_query = null;
    private BsonDocument m_keys = null;
    private BsonDocument m_sort = null;
    /**
     * The value -1 means unset and adds no limit parameter. A limit of 0 is still sent.
     */
    private int m_limit = -1;
    /**
     * A skip is sent only when positive, so 0 and negative values are omitted.
     */
    private int m_skip = 0;
    
    // *******************************************************************************
    //  Constructors
    // *******************************************************************************
    public ResedaRequestBuilder(final String root,
                                final String collection) {
        // Users use path version v1 and structures use v2, both under the web-service version v1.
        m_path = root + "/" + WS_VERSION + "/";
        if (COLLECTION_USERS.equals(collection)) {
            m_path += COLLECTION_USERS + "/" + COLLECTION_USERS_VERSION;
        } else if (COLLECTION_STRUCTURES.equals(collection)) {
            m_path += COLLECTION_STRUCTURES + "/" + COLLECTION_STRUCTURES_VERSION;
        } else {
            // Unknown collections fail here, at construction, before any request is built.
            throw new ConnectorException("Not supported collection: " + collection);
        }
        m_path += "/";
        
    }
    
    public ResedaRequestBuilder setQuery(final BsonDocument query) {
        m_query = query;
        return this;
    }
    
    public ResedaRequestBuilder setKeys(final BsonDocument keys) {
        m_keys = keys;
        return this;
    }
    
    public ResedaRequestBuilder setSort(final BsonDocument sort) {
        m_sort = sort;
        return this;
    }
    
    public ResedaRequestBuilder setLimit(final int limit) {
        m_limit = limit;
        return this;
    }
    
    public ResedaRequestBuilder setSkip(final int skip) {
        m_skip = skip;
        return this;
    }
    
    public HttpGet find() throws URISyntaxException {
        return this.build(OPERATION_FIND);
    }
    
    public HttpGet read(String id) throws URISyntaxException {
        // A read uses the id as the file name, for example id abc gives R/v1/users/v1/abc.json.
        // Any query, keys, sort, limit or skip already set are added to it too.
        return this.build(id + ".json");
    }
    
    private HttpGet build(final String operation) throws URISyntaxException {
        // Documents are written in strict JSON mode with empty indent and newline strings.
        final JsonWriterSettings jws = new JsonWriterSettings(JsonMode.STRICT, "", "");
        final URIBuilder builder = new URIBuilder(m_path + operation);
        
        if (m_query != null && !m_query.isEmpty()) {
            // Replacing " : " with ":" compacts the writer's separators, so {"uid" : "x"} becomes
            // {"uid":"x"}. URIBuilder encodes the value when the URI is built.
            builder.setParameter("query", m_query.toJson(jws).replace(" : ", ":"));
        }
        
        if (m_keys != null && !m_keys.isEmpty()) {
            builder.setParameter("keys", m_keys.toJson(jws).replace(" : ", ":"));
        }
        
        if (m_sort != null && !m_sort.isEmpty()) {
            builder.setParameter("sort", m_sort.toJson(jws).replace(" : ", ":"));
        }
        
        // Zero passes this check, so setLimit(0) sends limit=0.
        if (m_limit >= 0) {
            builder.setParameter("limit", Integer.toString(m_limit));
        }
        
        if (m_skip > 0) {
            builder.setParameter("skip", Integer.toString(m_skip));
        }
        
        // Building the URI throws URISyntaxException when the root address or the id makes an
        // invalid URI.
        return new HttpGet(builder.build());
    }
}
