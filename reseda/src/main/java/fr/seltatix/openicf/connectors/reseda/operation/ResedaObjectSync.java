package fr.seltatix.openicf.connectors.reseda.operation;

import com.mongodb.client.model.Filters;

import fr.seltatix.openicf.attributes.mapping.AttributeMapper;
import fr.seltatix.openicf.attributes.mapping.MappingException;
import fr.seltatix.openicf.connectors.reseda.ResedaCollection;
import fr.seltatix.openicf.connectors.reseda.ResedaConnector;
import fr.seltatix.openicf.connectors.reseda.objectclass.AbstractResedaObject;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonString;
import org.bson.codecs.BsonValueCodecProvider;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.conversions.Bson;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.SyncDelta;
import org.identityconnectors.framework.common.objects.SyncDeltaBuilder;
import org.identityconnectors.framework.common.objects.SyncDeltaType;
import org.identityconnectors.framework.common.objects.SyncToken;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Perform sync
 *
 */
public class ResedaObjectSync {

    /** logger */
    protected static final Log logger = Log.getLog(ResedaObjectSync.class);

    /** connector */
    protected final ResedaConnector m_connector;

    /** ICF connection, Object class */
    protected final Class<? extends AbstractResedaObject> m_class;

    /** filter query */
    protected final BsonDocument m_filter;

    /** Operation options */
    protected final OperationOptions m_options;

    /** projection used to retrieve only necessary fields  */
    protected final BsonDocument m_keys;

    /**
     * ResedaObjectSync
     * @param conn, the connector
     * @param resedaObjectClass, the collection to be used
     * @param token, the token
     * @param options, the options
     */
    public ResedaObjectSync(final ResedaConnector conn, final Class<? extends AbstractResedaObject> resedaObjectClass, final SyncToken token, final OperationOptions options) {
        m_connector = conn;
        m_class = resedaObjectClass;
        // The token value must be a String. The test is strictly greater, so entries updated
        // exactly at the token time are not returned again. Strings are compared, so this only
        // follows time order when both sides use a format that sorts chronologically.
        Bson syncQuery = Filters.gt("_internal.updatedOn", new BsonString((String)token.getValue()));
        // Only BsonValue codecs are needed to render a filter whose value is a BsonString.
        CodecRegistry cr = CodecRegistries.fromProviders(new BsonValueCodecProvider());
        // Turned into a BsonDocument so it can be passed to setQuery like a search filter.
        m_filter = syncQuery.toBsonDocument(BsonDocument.class, cr);
        m_options = options;

        // build the projection document
        // only requested attributes are retrieved, all supported ones otherwise
        m_keys = new BsonDocument();
        // "updated" and "deleted" are always fetched, since the deletion check below reads them.
        if (m_options.getAttributesToGet()!=null) {
            List<String> attrs = new ArrayList<>(Arrays.asList(m_options.getAttributesToGet()));
            attrs.add("updated");
            attrs.add("deleted");
            for(String attr : attrs) {
                try {
                    String resedaAttr = AttributeMapper.toNativeAttributeName(m_class, attr);
                    m_keys.append(resedaAttr, new BsonInt32(1));
                } catch (MappingException e) {
                    logger.warn("Could not map attribute {0}", attr);
                }
            }
        } else {
            try {
                for (String attr : AttributeMapper.getSupportedNativeAttributes(m_class)) {
                    m_keys.append(attr, new BsonInt32(1));
                }
            } catch (MappingException e) {
                throw new ConnectorException(e);
            }
        }
    }

    /**
     * Sync
     * @return List, list of sync deltas
     * @throws ConnectorException, wrapping exception
     */
    public final List<SyncDelta> sync() throws ConnectorException {
        try {
            return doSync();
        } catch (IOException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
            throw new ConnectorException(e);
        }
    }

    /**
     * Calls to find method and generates sync deltas
     * @return List, list of sync deltas
     * @throws IOException, could not build or perform the request
     * @throws InstantiationException, could not instanciate object
     * @throws IllegalAccessException, illegal access
     * @throws IllegalArgumentException, illegal argument
     * @throws InvocationTargetException, illegal invocation
     * @throws NoSuchMethodException, no such method
     * @throws SecurityException, security violation
     */
    private List<SyncDelta> doSync() throws IOException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException{
        // Taken before the query is sent, so a change written while it runs carries a later date
        // than the new token and is picked up by the next sync instead of being lost, provided
        // getNowTime and updatedOn share a clock.
        String now = m_connector.getNowTime();

        for (String opt : m_options.getOptions().keySet()) {
            logger.ok("-->option:" + opt);
        }

        final List<SyncDelta> listOfChanges = new ArrayList<>();

        final List<AbstractResedaObject> selectedObjects = new ArrayList<>();

        HttpGet request;
        try {
            // No sort, limit or skip is set, so every change since the token has to come back in
            // this one response.
            request = m_connector.getRequestBuilder(m_class.getAnnotation(ResedaCollection.class).name())
                    .setQuery(m_filter)
                    .setKeys(m_keys)
                    .find();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }

        JSONArray array = m_connector.callRequestForArray(request);

        for(Object object: array) {
            // Each array element must be a JSON object, and the class needs a public constructor
            // taking one.
            final AbstractResedaObject aro = m_class.getConstructor(JSONObject.class).newInstance((JSONObject) object);
            selectedObjects.add(aro);
        }

        for (final AbstractResedaObject resedaObject : selectedObjects) {
            ConnectorObject object = resedaObject.getConnectorObject();
            SyncDeltaBuilder syncDeltaBuilder = new SyncDeltaBuilder();
            // Every delta carries the same token, the time captured at the start, not the entry's
            // own update date.
            syncDeltaBuilder.setToken(new SyncToken(now));
            // an entry whose deletion date equals its last update date is reported as deleted
            if(object.getAttributeByName("deleted") != null && object.getAttributeByName("updated") != null &&
               object.getAttributeByName("deleted").getValue().get(0).equals(object.getAttributeByName("updated").getValue().get(0))) {
                syncDeltaBuilder.setDeltaType(SyncDeltaType.DELETE);
            } else {
                syncDeltaBuilder.setDeltaType(SyncDeltaType.CREATE_OR_UPDATE);
            }
            // Deleted entries still carry their uid and full object.
            syncDeltaBuilder.setUid(object.getUid());
            syncDeltaBuilder.setObject(object);
            listOfChanges.add(syncDeltaBuilder.build());
        }

        // When nothing changed, the list is empty and no new token is handed back.
        return listOfChanges;

    }

}
