package fr.seltatix.openicf.connectors.jsonrest.operation;

import fr.seltatix.openicf.attributes.mapping.AttributeMapper;
import fr.seltatix.openicf.attributes.mapping.MappingException;
import fr.seltatix.openicf.connectors.jsonrest.JsonRestConnector;
import fr.seltatix.openicf.connectors.jsonrest.objectclass.Creatable;
import fr.seltatix.openicf.connectors.jsonrest.objectclass.JsonRestObject;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.Set;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.Uid;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs an attribute set and returns the Uid of the created object.
 */
public class JsonRestObjectCreate extends JsonRestObjectOperation
{
    protected final Set<Attribute> attrs;
    private static final Log LOGGER = Log.getLog(JsonRestObjectCreate.class);

    /**
     * Instantiates a create for an Attribute Set
     *
     * @param conn
     * @param objectClass
     * @param attrs
     * @param o
     */
    public JsonRestObjectCreate(JsonRestConnector conn, Class<? extends Creatable> objectClass, Set<Attribute> attrs,
        OperationOptions o)
    {
        // Raw cast, because Creatable is not a JsonRestObject subtype; the class must implement
        // both.
        super(conn, (Class) objectClass, o);
        this.attrs = attrs;
    }

    public final Uid create() throws ConnectorException
    {
        try
        {
            return doCreate();
        } catch (MappingException | InstantiationException | IllegalAccessException
            | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
            | SecurityException | JSONException | IOException e)
        {
            throw new ConnectorException(e);
        }
    }

    protected Uid doCreate()
        throws MappingException, InstantiationException, IllegalAccessException, IllegalArgumentException,
        InvocationTargetException, NoSuchMethodException, SecurityException, JSONException, IOException
    {
        // Used only in the success log; it is replaced by the Name attribute or by the name in the
        // response.
        String userName = "UNAVAILABLE";
        JSONObject json = new JSONObject();
        for (Attribute attribute : attrs)
        {
            // A multi-valued attribute goes in as the whole list and a single value is unwrapped.
            // An attribute with no value is left out.
            if (attribute.getValue() == null || attribute.getValue().isEmpty())
                continue;
            if (attribute.getValue().size() > 1)
                json.put(AttributeMapper.toNativeAttributeName(clazz, attribute.getName()), attribute
                    .getValue());
            else
                json.put(AttributeMapper.toNativeAttributeName(clazz, attribute.getName()), attribute.getValue()
                    .get(0));
            if (attribute.is(Name.NAME))
                userName = attribute.getValue().get(0).toString();
        }

        // Needs a public JSONObject constructor; the payload it returns may differ from the raw
        // attribute JSON.
        Creatable objectToCreate = (Creatable) clazz.getConstructor(JSONObject.class).newInstance(json);
        JSONObject postEntity = objectToCreate.getCreatePayload();
        String path = objectToCreate.getCreatePath();
        LOGGER.ok("POST to {0} with payload={1}", path, postEntity.toString());
        HttpPost post = new HttpPost(path);
        // UTF-8 is set explicitly, since StringEntity otherwise encodes as ISO-8859-1.
        post.setEntity(new StringEntity(postEntity.toString(), Charset.forName("UTF-8")));
        CloseableHttpResponse response = connector.callRequest(post);
        
        /*
         * The response might contain something in the JSON body.
         * In case not empty, let's try to interpret it.
         * Otherwise, let's try look for a 'Location' header => extract UID from it.
         */
        JsonRestObject newObject = null;
        try
        {
            String result = EntityUtils.toString(response.getEntity());
            
            if (result.isEmpty())
            {
                if (response.containsHeader("Location"))
                {
                    try
                    {
                     // Needs a public URI constructor that derives the UID from the Location value.
                     newObject = clazz.getConstructor(URI.class).newInstance(
                              new URIBuilder(response.getFirstHeader("Location").getValue()).build());
                    }
                    catch (URISyntaxException e)
                    {
                        throw new ConnectorException("Could not get UID after creation");
                    }
                }
            }
            else 
            {

                

                JSONObject created = new JSONObject(result);
                LOGGER.ok("Received response: {0}", created.toString());
                // Subclasses override extractCreatedItemFromResponse when the created object is nested
                // inside the response.
                newObject = clazz.getConstructor(JSONObject.class).newInstance(extractCreatedItemFromResponse(created));
                userName = newObject.getName();
            }
        }
        finally
        {
            // Closed however the body is read, also when reading it throws.
            response.close();
        }
        // Reached with null when the body is empty and there is no Location header.
        if (newObject == null)
            throw new ConnectorException("Could not get UID after creation");
        LOGGER.info("SUCCESSFULLY CREATED {0} {1} (Uid={2})", clazz.getSimpleName(), userName, newObject.getUid());
        return new Uid(newObject.getUid());

    }

    /**
     * 
     * @param response the response JSONObject sent by the REST endpoint
     * @return the created item to extract UID and/or return it.
     */
    protected JSONObject extractCreatedItemFromResponse(JSONObject response)
    {
        /*
         * By default, we suppose the object created is the response
         * We allow developers to override that behaviour by performing some more work
         */
        return response;
    }

}
