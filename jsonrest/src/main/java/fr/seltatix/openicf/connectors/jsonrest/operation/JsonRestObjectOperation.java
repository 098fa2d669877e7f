/*
 * Holds what every REST operation shares: the connector, the object class, the caller's options,
 * and a field projection built from those options. The projection maps each requested attribute
 * onto its native name with value 1, or, when no attributes are requested, lists every native
 * attribute the mapper supports for the class.
 */
package fr.seltatix.openicf.connectors.jsonrest.operation;

import fr.seltatix.openicf.attributes.mapping.AttributeMapper;
import fr.seltatix.openicf.attributes.mapping.MappingException;
import fr.seltatix.openicf.connectors.jsonrest.JsonRestConnector;
import fr.seltatix.openicf.connectors.jsonrest.objectclass.JsonRestObject;

import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.OperationOptions;

/**
 * Base class for REST object operations.
 */
public class JsonRestObjectOperation
{
    private final static Log LOGGER = Log.getLog(JsonRestObjectOperation.class);

    protected final JsonRestConnector connector;
    protected final Class<? extends JsonRestObject> clazz;

    protected final OperationOptions options;

    protected final BsonDocument fields;

    public JsonRestObjectOperation(JsonRestConnector conn, Class<? extends JsonRestObject> objectClass,
        OperationOptions o)
    {
        connector = conn;
        clazz = objectClass;
        options = o;
        // 1 selects returned attributes
        fields = new BsonDocument();
        // Requested attributes the mapper cannot translate are logged and dropped, so the
        // projection can be smaller than the request.
        if (options.getAttributesToGet() != null)
        {

            for (String attr : options.getAttributesToGet())
            {
                try
                {
                    String nativeAttr = AttributeMapper.toNativeAttributeName(clazz, attr);
                    fields.append(nativeAttr, new BsonInt32(1));
                } catch (MappingException e)
                {
                    LOGGER.warn("Could not map attribute {0}: {1}", attr, e.getMessage());
                }
            }
        }
        else
        {
            try
            {
                // With no explicit list every supported native attribute is selected; for example
                // a class mapping three attributes yields three entries, each set to 1.
                for (String attr : AttributeMapper.getSupportedNativeAttributes(clazz))
                {
                    fields.append(attr, new BsonInt32(1));
                }
            } catch (MappingException e)
            {
                // Should not happen
                throw new ConnectorException(e);
            }
        }

    }

}
