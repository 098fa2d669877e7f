package fr.seltatix.openicf.connectors.reseda.operation;

import fr.seltatix.openicf.attributes.mapping.AttributeMapper;
import fr.seltatix.openicf.attributes.mapping.MappingException;
import fr.seltatix.openicf.connectors.reseda.ResedaCollection;
import fr.seltatix.openicf.connectors.reseda.ResedaConnector;
import fr.seltatix.openicf.connectors.reseda.objectclass.AbstractResedaObject;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.SortKey;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Perform a search or a query on a given RESEDA collection
 *
 */
public class ResedaObjectSearch {

    /** logger */
    protected static final Log logger = Log.getLog(ResedaObjectSearch.class);

    /** connector */
    protected final ResedaConnector m_connector;

    /** ICF connection, Object class */
    protected final Class<? extends AbstractResedaObject> m_class;

    /** filter query */
    protected final BsonDocument m_filter;

    /** no. of entries to skip */
    protected final int m_skip;

    /** Operation options */
    protected final OperationOptions m_options;

    /** projection used to retrieve only necessary fields  */
    protected final BsonDocument m_keys;

    /** sort criteria */
    protected final BsonDocument m_sort;

    /**
     * Constructor
     * @param conn, the connector
     * @param resedaObjectClass, the collection to be used
     * @param filter, the search filter
     * @param skip, no. of entries to skip
     * @param options, the ICF operation options
     */
    public ResedaObjectSearch(final ResedaConnector conn, final Class<? extends AbstractResedaObject> resedaObjectClass, final BsonDocument filter, final int skip, final OperationOptions options) {
        this.m_connector = conn;
        this.m_class = resedaObjectClass;
        this.m_filter = filter;
        this.m_skip = skip;
        this.m_options = options;

        // build the projection document
        // only requested attributes are retrieved, all supported ones otherwise
        m_keys = new BsonDocument();
        // Requested names that cannot be mapped are logged and dropped rather than failing the
        // search.
        if (m_options.getAttributesToGet()!=null) {
            for(String attr : m_options.getAttributesToGet()) {
                try {
                    String resedaAttr = AttributeMapper.toNativeAttributeName(m_class, attr);
                    // A value of 1 includes the field in the projection.
                    m_keys.append(resedaAttr, new BsonInt32(1));
                } catch (MappingException e) {
                    logger.warn("Could not map attribute {0}", attr);
                }
            }
        } else {
            try {
                // When no attributes are requested, a mapping failure aborts the search instead.
                for (String attr : AttributeMapper.getSupportedNativeAttributes(m_class)) {
                    m_keys.append(attr, new BsonInt32(1));
                }
            } catch (MappingException e) {
                throw new ConnectorException(e);
            }
        }

        // build the sorting document
        m_sort = new BsonDocument();
        // Keys are appended in the order given, which sets their precedence. 1 sorts ascending and
        // -1 descending, and unmapped keys are dropped with a warning.
        if(m_options.getSortKeys()!=null) {
            for(SortKey sk : m_options.getSortKeys()) {
                try {
                    String resedaAttr = AttributeMapper.toNativeAttributeName(m_class, sk.getField());
                    m_sort.append(resedaAttr, (sk.isAscendingOrder()) ? new BsonInt32(1) : new BsonInt32(-1));
                } catch (MappingException e) {
                    logger.warn("Could not map attribute {0}", sk.getField());
                }
            }
        }
    }

    /**
     * Get items from collection
     * @return List, list of connector objects
     * @throws ConnectorException, wrapping exception
     */
    public final List<ConnectorObject> getItems() throws ConnectorException {
        try {
            return doSearch();
        } catch (IOException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
            throw new ConnectorException(e);
        }
    }

    /**
     * Does search and returns the list of connector objects
     * @return List, list of connector objects
     */
    private List<ConnectorObject> doSearch() throws IOException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException{

        for (String opt : m_options.getOptions().keySet()) {
            logger.ok("-->option:" + opt);
        }

        final List<ConnectorObject> selectedItems = new ArrayList<>();

        final List<AbstractResedaObject> selectedObjects = new ArrayList<>();

        // a missing page size leaves the limit at 0
        int limit =0;
        try {
            // getPageSize returns an Integer, and unboxing a null throws the NullPointerException
            // caught here.
            limit = m_options.getPageSize();
        } catch (NullPointerException npe) {}

        HttpGet request;
        try {
            // The object class must carry @ResedaCollection; its name selects the collection
            // queried.
            request = m_connector.getRequestBuilder(m_class.getAnnotation(ResedaCollection.class).name())
                    .setQuery(m_filter)
                    .setKeys(m_keys)
                    .setSort(m_sort)
                    .setLimit(limit)
                    .setSkip(m_skip)
                    .find();
        } catch (URISyntaxException e) {
            // Rethrown as IOException so that getItems wraps it into a ConnectorException like the
            // other failures.
            throw new IOException(e);
        }

        JSONArray array = m_connector.callRequestForArray(request);

        for(Object object: array) {
            // Each array element must be a JSON object.
            final AbstractResedaObject aro = m_class.getConstructor(JSONObject.class).newInstance((JSONObject) object);
            selectedObjects.add(aro);
        }

        // Every element is built before any is converted, so one failing document aborts the whole
        // result.
        for (final AbstractResedaObject resedaObject : selectedObjects) {
            selectedItems.add(resedaObject.getConnectorObject());
        }

        return selectedItems;

    }

}
