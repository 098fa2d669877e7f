/*
 * Runs a search for one object class and returns the matches as ConnectorObjects. The constructor
 * fixes the filter, offset, page size and a sort document from the options; getItems then either
 * reads a single object when the filter is an equality on the identifier, or issues a paged find.
 * Each returned JSON record becomes an instance of the class, gets any attributes its additional
 * search yields, and is converted only after all records are built.
 */
package fr.seltatix.openicf.connectors.jsonrest.operation;

import fr.seltatix.openicf.attributes.mapping.AttributeMapper;
import fr.seltatix.openicf.attributes.mapping.MappingException;
import fr.seltatix.openicf.connectors.jsonrest.JsonRestConnector;
import fr.seltatix.openicf.connectors.jsonrest.JsonRestRequestBuilder;
import fr.seltatix.openicf.connectors.jsonrest.objectclass.JsonRestObject;
import fr.seltatix.openicf.connectors.jsonrest.objectclass.Searchable;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonType;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.SortKey;
import org.identityconnectors.framework.common.objects.Uid;
import org.json.JSONArray;
import org.json.JSONObject;

public class JsonRestObjectSearch extends JsonRestObjectOperation
{
    private static final Log LOGGER = Log.getLog(JsonRestObjectSearch.class);

    // 1 for ascending, -1 for descending
    public static final BsonInt32 ORDER_ASC = new BsonInt32(1);
    public static final BsonInt32 ORDER_DESC = new BsonInt32(-1);

    protected final BsonDocument filter;
    protected final int offset;
    protected final BsonDocument sort;
    protected int limit;

    public JsonRestObjectSearch(JsonRestConnector conn, Class<? extends Searchable> objectClass, BsonDocument filter,
        int skip, OperationOptions options)
    {
        super(conn, (Class) objectClass, options);
        this.filter = filter;
        offset = skip;
        try
        {
            // getPageSize returns an Integer; when it is unset, unboxing null throws and the
            // search falls back to NO_LIMIT.
            limit = options.getPageSize();
        } catch (NullPointerException npe)
        {
            limit = JsonRestRequestBuilder.NO_LIMIT;
        }

        // Manage sort keys
        sort = new BsonDocument();
        // Sort keys are appended in the order given and BsonDocument keeps that order, so the
        // first key has priority; fields the mapper cannot translate are logged and skipped.
        if (options.getSortKeys() != null)
        {
            for (SortKey sortKey : options.getSortKeys())
            {
                try
                {
                    String nativeAttr = AttributeMapper.toNativeAttributeName(clazz, sortKey.getField());
                    sort.append(nativeAttr, sortKey.isAscendingOrder() ? ORDER_ASC : ORDER_DESC);
                } catch (MappingException e)
                {
                    LOGGER.warn("Could not map attribute {0}: {1}", sortKey.getField(), e.getMessage());
                }
            }
        }

    }

    /**
     * Subclasses change behaviour by overriding doSearch; its checked exceptions are wrapped here
     * in ConnectorException.
     */
    public final List<ConnectorObject> getItems() throws ConnectorException
    {
        try
        {
            return doSearch();

        } catch (IOException | InstantiationException | IllegalAccessException | IllegalArgumentException
            | InvocationTargetException | NoSuchMethodException | SecurityException | MappingException e)
        {
            throw new ConnectorException(e);
        }
    }

    protected List<ConnectorObject> doSearch() throws IOException, InstantiationException, IllegalAccessException,
        IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, MappingException
    {
        LOGGER.info("Searching with filter: {0}", filter.toJson());
        for (String opt : options.getOptions().keySet())
        {
            LOGGER.ok("-->option:" + opt);
        }

        List<ConnectorObject> selectedItems = new ArrayList<>();
        List<JsonRestObject> selectedObjects = new ArrayList<>();
        // Let's find if filter is a Equals operation with UID
        HttpGet request;
        String uidAttr = AttributeMapper.toNativeAttributeName(clazz, Uid.NAME);
        // Identifier equality shows up as the native uid name with a string value, e.g. {"id":
        // "42"} with uid mapped to id becomes a direct read of 42; any other shape, such as an
        // operator document, goes through find.
        if (filter.containsKey(uidAttr) && filter.get(uidAttr).getBsonType() == BsonType.STRING)
        {
            try
            {
                // The single read keeps the field projection but skips sort, limit and offset,
                // which do not apply to one object.
                request = connector.getRequestBuilder(clazz).setFields(fields)
                    .read(filter.get(uidAttr).asString().getValue());
            } catch (URISyntaxException e)
            {
                // URI errors are rethrown as IOException so getItems wraps them in a
                // ConnectorException like any other failure.
                throw new IOException(e);
            }
            LOGGER.ok("Executing {0}", request);
            JSONObject object = connector.callRequestForObject(request);

            JsonRestObject restObject = clazz.getConstructor(JSONObject.class).newInstance(object);

            // Now let's see we need additional attributes
            for (Attribute attribute : restObject.getAdditionalAttributesSearch().search(connector, options, restObject))
            {
                restObject.addAttribute(attribute);
            }
            selectedObjects.add(restObject);
        }
        else
        {
            try
            {
                request = connector.getRequestBuilder(clazz).setQuery(filter).setFields(fields).setSort(sort)
                    .setLimit(limit).setOffset(offset).find();
            } catch (URISyntaxException e)
            {
                throw new IOException(e);
            }
            LOGGER.ok("Executing {0}", request);
            // Each array element must be a JSON object, since it is cast before construction.
            JSONArray array = connector.callRequestForArray(request);

            for (Object object : array)
            {

                // Requires a public constructor taking a JSONObject on the object class.
                JsonRestObject restObject = clazz.getConstructor(JSONObject.class).newInstance((JSONObject) object);

                // Now let's see we need additional attributes
                for (Attribute attribute : restObject.getAdditionalAttributesSearch().search(connector, options, restObject))
                {
                    restObject.addAttribute(attribute);
                }
                selectedObjects.add(restObject);
            }
        }

        // Conversion runs only after every record is built and enriched, so a failure here
        // discards the whole result.
        for (JsonRestObject selectedObject : selectedObjects)
        {
            selectedItems.add(selectedObject.getConnectorObject());
        }
        return selectedItems;
    }

}
