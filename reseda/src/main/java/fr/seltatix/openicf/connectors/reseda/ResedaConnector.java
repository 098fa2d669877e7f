/*
 * Implements an identity connector over a REST service for accounts and a custom STRUCTURE object
 * class, with test, schema, search, username resolution and sync operations. Search and sync pick
 * ResedaUser or ResedaStructure from the object class and hand this connector to
 * ResedaObjectSearch or ResedaObjectSync. The connector's public getRequestBuilder and
 * callRequestFor methods build and run HTTP GET requests, and every response goes through
 * callRequest's error check. Paged searches share one static map of cookies across all connector
 * instances, each cookie holding the number of records already returned. Sync tokens are local
 * timestamp strings produced by getNowTime.
 */
package fr.seltatix.openicf.connectors.reseda;

import com.evolveum.polygon.rest.AbstractRestConnector;

import fr.seltatix.openicf.connectors.reseda.objectclass.ResedaStructure;
import fr.seltatix.openicf.connectors.reseda.objectclass.ResedaUser;
import fr.seltatix.openicf.connectors.reseda.operation.ResedaObjectSearch;
import fr.seltatix.openicf.connectors.reseda.operation.ResedaObjectSync;
import fr.seltatix.openicf.connectors.reseda.operation.filter.ResedaStructureFilterTranslator;
import fr.seltatix.openicf.connectors.reseda.operation.filter.ResedaUserFilterTranslator;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.bson.BsonDocument;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.ConnectorIOException;
import org.identityconnectors.framework.common.exceptions.InvalidCredentialException;
import org.identityconnectors.framework.common.exceptions.UnknownUidException;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.ObjectClassInfoBuilder;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.ResultsHandler;
import org.identityconnectors.framework.common.objects.Schema;
import org.identityconnectors.framework.common.objects.SchemaBuilder;
import org.identityconnectors.framework.common.objects.SearchResult;
import org.identityconnectors.framework.common.objects.SyncDelta;
import org.identityconnectors.framework.common.objects.SyncResultsHandler;
import org.identityconnectors.framework.common.objects.SyncToken;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.FilterBuilder;
import org.identityconnectors.framework.common.objects.filter.FilterTranslator;
import org.identityconnectors.framework.spi.ConnectorClass;
import org.identityconnectors.framework.spi.SearchResultsHandler;
import org.identityconnectors.framework.spi.SyncTokenResultsHandler;
import org.identityconnectors.framework.spi.operations.ResolveUsernameOp;
import org.identityconnectors.framework.spi.operations.SchemaOp;
import org.identityconnectors.framework.spi.operations.SearchOp;
import org.identityconnectors.framework.spi.operations.SyncOp;
import org.identityconnectors.framework.spi.operations.TestOp;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ConnectorClass( displayNameKey = "reseda.connector.display", configurationClass = ResedaConfiguration.class )
public class ResedaConnector extends AbstractRestConnector<ResedaConfiguration> implements ResolveUsernameOp,
                                                                                           SearchOp<BsonDocument>,
                                                                                           TestOp, SchemaOp, SyncOp {
    
    protected static final Log _logger = Log.getLog(ResedaConnector.class);
    
    // *******************************************************************************
    //  Custom ObjectClass
    // *******************************************************************************
    public static final String OBJECTTYPE_STRUCTURE = "STRUCTURE";
    
    // *******************************************************************************
    //  Connector Operation Implementation
    // *******************************************************************************
    
    /**
     * Checks that the service address answers without an error response.
     */
    @Override
    public void test() {
        // The probe is a plain GET on the configured service address root, with no collection
        // path.
        final HttpGet request = new HttpGet(this.getConfiguration().getServiceAddress());
        try {
            // The body is not parsed, only drained, so the outcome rests on the error check inside
            // callRequest. An UnknownUidException from that check is swallowed, so a not-found
            // answer still passes the test. Only an IOException fails it, rethrown as
            // ConnectorIOException.
            this.callRequest(request, false);
        } catch (UnknownUidException uue) {
        } catch (IOException e) {
            throw new ConnectorIOException("Error when testing connection: " + e.getMessage(), e);
        }
    }
    
    /**
     * The Schema describes the types of objects that this connector can manage.
     */
    @Override
    public Schema schema() {
        // Only one object class is defined, and it comes from a builder given no type and no
        // attributes.
        final SchemaBuilder schemaBuilder = new SchemaBuilder(ResedaConnector.class);
        final ObjectClassInfoBuilder ocBuilder = new ObjectClassInfoBuilder();
        schemaBuilder.defineObjectClass(ocBuilder.build());
        return schemaBuilder.build();
    }
    
    // *******************************************************************************
    //  Search Operation Implementation
    // *******************************************************************************
    
    @Override
    public FilterTranslator<BsonDocument> createFilterTranslator(final ObjectClass oc,
                                                                 final OperationOptions options) {
        // Accounts and STRUCTURE each get their own BSON filter translator. Any other class is
        // rejected, matching the dispatch in getItems and getChanges.
        if (oc.is(ObjectClass.ACCOUNT_NAME)) {
            return new ResedaUserFilterTranslator();
        } else if (oc.is(OBJECTTYPE_STRUCTURE)) {
            return new ResedaStructureFilterTranslator();
        }
        throw new UnsupportedOperationException("ObjectClass: '" + oc.getObjectClassValue() + "' is not supported by search.");
    }
    
    /**
     * SearchResultsHandler#handleResult will be called only when not all items have been returned.
     */
    @Override
    public void executeQuery(final ObjectClass objectClass,
                             final BsonDocument filter,
                             final ResultsHandler handler,
                             final OperationOptions options) {
        
        // A null filter is logged as "null" and passed on unchanged to getItems.
        _logger.ok("executing: executeQuery with filter=" +
                ((filter == null) ? "null" : "'" + filter.toJson() + "'"));
        
        // A paged-results cookie maps to the number of records already returned. A cookie that was
        // never stored, or whose last page was returned, is rejected instead of restarting at offset 0.
        String cookie = options.getPagedResultsCookie();
        
        // Without a cookie the search starts at the first record. With a known cookie it resumes
        // at the stored count.
        int offset = 0;
        if (cookie != null) {
            if (m_pageCookies.containsKey(cookie)) {
                offset = m_pageCookies.get(cookie);
                _logger.ok("Skipping {0}", String.valueOf(offset));
            } else {
                throw new ConnectorException("The provided pageResultsCookie " + cookie + " is invalid or out-of-dated");
            }
        }
        
        // The offset is sent to the service as a skip, so each page is fetched fresh from the
        // server rather than from a cache.
        final List<ConnectorObject> items = this.getItems(objectClass, filter, options, offset);
        for (ConnectorObject co : items) {
            handler.handle(co);
        }
        
        // A page counts as full when it holds at least pageSize items. For example, with page size
        // 50, offset 100 and 50 items returned, the cookie is stored with 150 and the next call
        // resumes there. A null or zero page size never produces a cookie. If the remaining
        // records exactly fill the page, one more call returns an empty page and drops the cookie.
        if (options.getPageSize() != null && (0 < options.getPageSize()) && items.size() >= options.getPageSize()) {
            _logger.ok("Paged Search was requested AND not all items have been retrieved");
            if (cookie == null) {
                // A new UUID is made only on the first page. Later pages reuse the caller's cookie
                // and overwrite its offset.
                cookie = UUID.randomUUID().toString();
            }
            // The handler is cast to SearchResultsHandler, so a paged request needs a handler of
            // that type to receive the cookie.
            m_pageCookies.put(cookie, offset + items.size());
            ((SearchResultsHandler) handler).handleResult(new SearchResult(cookie, SearchResult.NO_COUNT));
        } else if (cookie != null) {
            // last page: the cookie is done with
            m_pageCookies.remove(cookie);
        }
    }
    
    // *******************************************************************************
    //  ResolveUsername Operation Implementation
    // *******************************************************************************
    
    @Override
    public Uid resolveUsername(final ObjectClass objectClass,
                               final String username,
                               final OperationOptions options) {
        _logger.ok("executing: resolveUsername()");
        // A null name is rejected before translation, since FilterBuilder.equalTo needs a Name
        // value.
        if (username == null) {
            throw new InvalidCredentialException("Username can't be null.");
        }
        
        // The username becomes an equality filter on Name, translated by the object class's
        // translator. Only the first resulting BSON document is used.
        final List<BsonDocument> filters = this.createFilterTranslator(objectClass, options)
                .translate(FilterBuilder.equalTo(new Name(username)));
        // get throws UnknownUidException when nothing matches and ConnectorException when more
        // than one item matches, so the Uid is returned only for a unique match.
        return this.get(objectClass, filters.get(0), options).getUid();
    }
    
    // *******************************************************************************
    //  Sync Operation Implementation
    // *******************************************************************************
    
    @Override
    public void sync(final ObjectClass oc,
                     final SyncToken token,
                     final SyncResultsHandler handler,
                     final OperationOptions options) {
        
        // using an arbitrary token when not specified
        final String now = getNowTime();
        // The current time is captured before any fetch. A null token starts from that moment, and
        // the same value becomes the new token when nothing changed.
        final SyncToken oldToken = (token == null) ? new SyncToken(now) : token;
        
        // Changes are fetched in full, as one list, before any are passed to the handler.
        final List<SyncDelta> listOfChanges = this.getChanges(oc, oldToken, options);
        
        for (SyncDelta change : listOfChanges) {
            handler.handle(change);
        }
        
        //compute the new latest token.
        final SyncToken newToken;
        
        if (listOfChanges.size() > 0) {
            // The new token copies the first delta's token value, so the order of the list
            // returned by ResedaObjectSync decides which change marks the sync position.
            newToken = new SyncToken(listOfChanges.get(0).getToken().getValue());
        } else {
            //when no changes found, update token to now.
            newToken = new SyncToken(now);
        }
        
        // The new token is reported only to handlers that accept one. Other handlers just receive
        // the deltas.
        if (handler instanceof SyncTokenResultsHandler) {
            ((SyncTokenResultsHandler) handler).handleResult(newToken);
        }
    }
    
    /**
     * Dispatches to the same two record classes as search and throws for any other object class.
     */
    List<SyncDelta> getChanges(final ObjectClass oc,
                               final SyncToken token,
                               final OperationOptions options) {
        if (oc.is(ObjectClass.ACCOUNT_NAME)) {
            return new ResedaObjectSync(this, ResedaUser.class, token, options).sync();
        } else if (oc.is(OBJECTTYPE_STRUCTURE)) {
            return new ResedaObjectSync(this, ResedaStructure.class, token, options).sync();
        }
        throw new UnsupportedOperationException("ObjectClass: '" + oc.getObjectClassValue() + "' is not supported by sync.");
    }
    
    /**
     * Return the current time as the latest SyncToken.
     *
     * @return SyncToken
     */
    @Override
    public SyncToken getLatestSyncToken(final ObjectClass objectClass) {
        // The object class is ignored, and every class gets the current local time.
        return new SyncToken(getNowTime());
    }
    
    /**
     * A new formatter is made on each call because SimpleDateFormat is not thread-safe. The output
     * uses the JVM default time zone, with the offset written in the form +0200.
     */
    public String getNowTime() {
        // timestamp with milliseconds and zone offset, such as: "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        return sdf.format(new Date());
    }
    
    // *******************************************************************************
    //  Internal Service Implementation .. To be specialized for specific targets
    // *******************************************************************************
    
    /**
     * Read an item identified with the provided filter. If not found, an UnknownUidException
     * is thrown; if multiple items are found, a ConnectorException is thrown.
     *
     * @param filter identify the (one) item to return.
     * @return the item found
     * @throws UnknownUidException
     * @throws ConnectorException
     */
    private ConnectorObject get(final ObjectClass objectClass,
                                final BsonDocument filter,
                                final OperationOptions options) throws UnknownUidException, ConnectorException {
        
        // The item lookup starts at offset 0, and the count checks below rely on the full result
        // of that single call.
        final List<ConnectorObject> items = getItems(objectClass, filter, options);
        
        if (items.isEmpty()) {
            // no results
            throw new UnknownUidException();
        } else if (items.size() > 1) {
            // multiple result ...
            final String msg = "More than 1 item found with filter: '" + filter + "'";
            // The filter is logged before the exception so the ambiguous query can be found.
            _logger.warn(msg);
            throw new ConnectorException(msg);
        }
        return items.get(0);
    }
    
    /**
     * Non-paged lookups, such as get, always start at the first record.
     */
    protected List<ConnectorObject> getItems(final ObjectClass oc, final BsonDocument filter, final OperationOptions options) {
        return getItems(oc, filter, options, 0);
    }
    
    @SuppressWarnings("unchecked")
    protected List<ConnectorObject> getItems(final ObjectClass oc,
                                             final BsonDocument filter,
                                             final OperationOptions options,
                                             final int skip) {
        // The skip value is forwarded to ResedaObjectSearch together with the filter and options,
        // which build the actual request.
        if (oc.is(ObjectClass.ACCOUNT_NAME)) {
            return new ResedaObjectSearch(this, ResedaUser.class, filter, skip, options).getItems();
        } else if (oc.is(OBJECTTYPE_STRUCTURE)) {
            return new ResedaObjectSearch(this, ResedaStructure.class, filter, skip, options).getItems();
        }
        throw new UnsupportedOperationException("ObjectClass: '" + oc.getObjectClassValue() + "' is not supported by search.");
    }
    
    // *******************************************************************************
    //  Internal Service Implementation .. HTTP requests
    // *******************************************************************************
    
    public ResedaRequestBuilder getRequestBuilder(String collection) {
        // The collection name must be "users" or "structures". Any other name makes the builder's
        // constructor throw a ConnectorException.
        return new ResedaRequestBuilder(this.getConfiguration().getServiceAddress(), collection);
    }
    
    public JSONArray callRequestForArray(HttpRequestBase request) throws JSONException, IOException {
        try {
            // The whole body must be a JSON array, or JSONException is thrown.
            return new JSONArray(this.callRequest(request, true));
        } catch (UnknownUidException uue) {
            // A not-found response becomes an empty array, so a search with no matches returns an
            // empty list instead of failing.
            return new JSONArray("[]");
        }
    }
    
    public JSONObject callRequestForObject(HttpRequestBase request) throws JSONException, IOException {
        // Unlike the array variant, UnknownUidException passes through to the caller, so reading a
        // missing object by id fails.
        return new JSONObject(this.callRequest(request, true));
    }
    
    protected String callRequest(final HttpRequestBase request,
                                 final boolean parseResult) throws IOException {
        _logger.ok("request: {0}", request.getURI());
        // The JSON content type is set on every request, including bodiless GETs.
        request.setHeader("Content-Type", "application/json");
        CloseableHttpResponse response = this.getHttpClient().execute(request);
        // The error status is checked before the body is read, so failing responses raise
        // exceptions instead of being parsed as data.
        processResponseErrors(response);
        if (!parseResult) {
            // release the connection
            EntityUtils.consume(response.getEntity());
            return null;
        }
        // The full body is read into memory as one string for the JSON parsers.
        return EntityUtils.toString(response.getEntity());
    }
    
    // *******************************************************************************
    //  Paged Search Operation Implementation
    // *******************************************************************************
    
    static private Map<String, Integer> m_pageCookies = new ConcurrentHashMap<>();
}
