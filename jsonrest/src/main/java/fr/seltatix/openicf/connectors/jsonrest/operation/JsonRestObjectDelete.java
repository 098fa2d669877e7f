/*
 * Deletes one remote object by identifier: it builds a stub of the configured class from the Uid,
 * asks that stub for its delete path, and sends an HTTP DELETE through the connector. delete wraps
 * every checked failure of the reflective construction or of the request in a ConnectorException,
 * so callers only see that one exception type.
 */
package fr.seltatix.openicf.connectors.jsonrest.operation;

import fr.seltatix.openicf.attributes.mapping.MappingException;
import fr.seltatix.openicf.connectors.jsonrest.JsonRestConnector;
import fr.seltatix.openicf.connectors.jsonrest.objectclass.Deletable;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.apache.http.client.methods.HttpDelete;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.Uid;
import org.json.JSONException;

public class JsonRestObjectDelete extends JsonRestObjectOperation
{
    protected final Uid uid;
    private static final Log LOGGER = Log.getLog(JsonRestObjectDelete.class);

    /**
     * The object class needs a public constructor taking a Uid, because doDelete looks it up
     * reflectively.
     */
    public JsonRestObjectDelete(JsonRestConnector conn, Class<? extends Deletable> objectClass, Uid uid, OperationOptions o)
    {
        super(conn, (Class) objectClass, o);
        this.uid = uid;
    }

    /**
     * Subclasses change behaviour by overriding doDelete; this entry point stays fixed and
     * converts its checked exceptions.
     */
    public final void delete() throws ConnectorException
    {
        try
        {
            doDelete();
        } catch (MappingException | InstantiationException | IllegalAccessException | IllegalArgumentException
            | InvocationTargetException | NoSuchMethodException | SecurityException | JSONException | IOException e)
        {
            throw new ConnectorException(e);
        }
    }

    protected void doDelete()
        throws MappingException, InstantiationException, IllegalAccessException, IllegalArgumentException,
        InvocationTargetException, NoSuchMethodException, SecurityException, JSONException, IOException
    {
        // The stub carries only the identifier, so getDeletePath can rely on nothing else.
        Deletable objectToDelete = (Deletable) clazz.getConstructor(Uid.class).newInstance(uid);
        String path = objectToDelete.getDeletePath();
        LOGGER.ok("DELETE to {0}", path);
        HttpDelete delete = new HttpDelete(path);
        connector.callRequest(delete, false);

        // Reached only when callRequest returns without throwing.
        LOGGER.info("SUCCESSFULLY DELETED {0} with UID {1}", clazz.getSimpleName(), uid.getUidValue());
    }
}
