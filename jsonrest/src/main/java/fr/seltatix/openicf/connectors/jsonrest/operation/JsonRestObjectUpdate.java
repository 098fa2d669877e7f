package fr.seltatix.openicf.connectors.jsonrest.operation;

import fr.seltatix.openicf.attributes.mapping.AttributeMapper;
import fr.seltatix.openicf.attributes.mapping.MappingException;
import fr.seltatix.openicf.connectors.jsonrest.JsonRestConnector;
import fr.seltatix.openicf.connectors.jsonrest.objectclass.Updatable;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.Set;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.Uid;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Base class to update an object on the jsonrest backend.
 *
 */
public class JsonRestObjectUpdate extends JsonRestObjectOperation {

	/** Attributes to modify */
	protected final Set<Attribute> attrs;
	/** UID of the object to modify */
	protected final Uid uid;
	
    /** Standard log facility */
	private static final Log LOGGER = Log.getLog(JsonRestObjectUpdate.class);

	/**
	 * objectClass must be an Updatable with a public constructor taking a JSONObject, because
	 * doUpdate builds the payload object through that constructor by reflection.
	 */
	public JsonRestObjectUpdate(final JsonRestConnector conn,
			final Class<? extends Updatable> objectClass, final Uid uid,
			final Set<Attribute> attrs, final OperationOptions o) {
		
		super(conn, (Class) objectClass, o);
		this.attrs = attrs;
		this.uid = uid;
	}
	
	/** Perform the update */
	public final Uid update() throws ConnectorException {
		// Every checked failure (mapping, reflection, JSON, IO) is wrapped in ConnectorException,
		// so callers see only the framework exception type.
		try {
			return doUpdate();
		} catch (MappingException | InstantiationException
				| IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | NoSuchMethodException
				| SecurityException | JSONException | IOException e) {
			throw new ConnectorException(e);
		}
	}

	/** Perform the REST Update */
	protected Uid doUpdate() throws MappingException, InstantiationException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException, NoSuchMethodException, SecurityException,
			JSONException, IOException {
		
		LOGGER.info("UPDATING {0} {1} with {2}", 
				this.clazz.getSimpleName(), 
				this.uid.getUidValue(),
				this.attrs);
		
		JSONObject json = new JSONObject();
		for (Attribute a: this.attrs) {
			try {
				// Only the first value of each attribute is sent, and null for an attribute with no
				// value, which clears it. Attributes with no native name are skipped with a warning,
				// so the update does not fail because of them.
				json.put(AttributeMapper.toNativeAttributeName(clazz, a.getName()),
						a.getValue() == null || a.getValue().isEmpty() ? JSONObject.NULL : a.getValue().get(0));
			} catch (MappingException me) {
				LOGGER.warn("Ignoring attribute {0} which is not mapped", a.getName());
			}
		}

		// This check runs before the UID is put into json, so the UID never counts as a change. An
		// empty attrs set, or one whose attributes are all unmapped, sends no request and returns
		// the given uid unchanged. The test updateUser_Nothing relies on this.
		if (json.keySet().isEmpty()) {
			LOGGER.info("NO MODIFICATION DONE ON {0} {1}", 
				this.clazz.getSimpleName(), 
				this.uid.getUidValue());

			return this.uid;
		}
		
		// Ensure to always use the UID as a reference to the exact object to update in the resource
		json.put(AttributeMapper.toNativeAttributeName(clazz, Uid.NAME), this.uid.getUidValue());

        // Add payload to update JSONobject
        Updatable objectToUpdate = (Updatable) this.clazz.getConstructor(JSONObject.class).newInstance(json);

		// The object built from json decides both the body and the target path. The path goes
		// straight into HttpPut, so it must be a valid URI string.
		JSONObject postEntity = objectToUpdate.getUpdatePayload();	
		String path = objectToUpdate.getUpdatePath();		
		LOGGER.ok("PUT to {0} with payload={1}", path, postEntity.toString());

		// do the request
		HttpPut put = new HttpPut(path);
		// The charset is given explicitly, so non-ASCII values are sent as UTF-8 rather than
		// StringEntity's default charset.
		put.setEntity(new StringEntity(postEntity.toString(), Charset.forName("UTF-8")));
		// false means the response body is not read back. The uid returned below is always the
		// input uid, never one reported by the server.
		connector.callRequest(put, false);
		
		LOGGER.info("SUCCESSFULLY UPDATED {0} (Uid={1})", 
				this.clazz.getSimpleName(), 
				this.uid.getUidValue());
		
		return this.uid;
	}
}
