/*
 * Wraps one JSON document from the RESEDA service and converts it into an ICF ConnectorObject.
 * Each subclass supplies the object class through @OpenicfObject and its field names through the
 * attribute mapper. getConnectorObject sets the uid and name first, then walks every supported
 * native attribute and adds those that nativeToOpenicfAttribute finds in the document. Absent
 * fields are skipped, but a missing uid or name makes the whole conversion fail.
 */
package fr.seltatix.openicf.connectors.reseda.objectclass;

import fr.seltatix.openicf.attributes.mapping.AttributeMapper;
import fr.seltatix.openicf.attributes.mapping.MappingException;
import fr.seltatix.openicf.attributes.mapping.OpenicfObject;

import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.ConnectorObjectBuilder;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.Uid;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RESEDA abstract object implementation
 *
 */
public abstract class AbstractResedaObject {

    /** native JSON object */
    protected JSONObject m_object;

    /**
     * Constructor of the multipurpose object
     * @param json, the native JSON object
     */
    public AbstractResedaObject(JSONObject json) {
        // The document is kept by reference and read by each getter. The search and sync
        // operations build subclasses reflectively through a public constructor that takes a
        // JSONObject.
        this.m_object = json;
    }

    /**
     * Returns UID
     *
     * @return String
     */
    public String getUid() {
        try {
            // Maps the ICF uid to a native field name for the concrete subclass, then reads that
            // field as a string. A missing field or an unmapped name becomes a ConnectorException.
            return m_object.getString(AttributeMapper.toNativeAttributeName(getClass(), Uid.NAME));
        } catch (JSONException | MappingException e) {
            throw new ConnectorException(e);
        }
    }

    /**
     * Returns NAME
     *
     * @return String
     */
    public String getName() {
        try {
            return m_object.getString(AttributeMapper.toNativeAttributeName(getClass(), Name.NAME));
        } catch (JSONException | MappingException e) {
            throw new ConnectorException(e);
        }
    }

    /**
     * Returns ConnectorObject version
     *
     * @return ConnectorObject
     */
    public ConnectorObject getConnectorObject() {
        // The concrete class must carry @OpenicfObject. Its oclass value, such as STRUCTURE or
        // __ACCOUNT__, becomes the ICF object class.
        ObjectClass oclass = new ObjectClass(this.getClass().getAnnotation(OpenicfObject.class).oclass());
        ConnectorObjectBuilder builder = new ConnectorObjectBuilder().setObjectClass(oclass);
        builder.setUid(getUid());
        builder.setName(getName());
        try {
            // Fields that are missing give null and are left out, so a document fetched with a
            // narrower projection still converts.
            for (String attr : AttributeMapper.getSupportedNativeAttributes(this.getClass())) {
                Attribute openicfAttr = nativeToOpenicfAttribute(attr);
                if (openicfAttr!=null) {
                    builder.addAttribute(openicfAttr);
                }
            }
        } catch (JSONException | MappingException e) {
            throw new ConnectorException(e);
        }
        return builder.build();
    }

    /**
     * Returns the value associated to the attribute
     * @param attribute, the attribute
     * @return Object
     */
    protected Object getValue(String attribute) {
        return m_object.getString(attribute);
    }

    /**
     * Convert a native attribute to an ICF attribute
     * @param nativeAttrName, the attribute name
     * @return Attribute, the ICF attribute
     * @throws MappingException, could not mapped attribute
     */
    protected Attribute nativeToOpenicfAttribute(String nativeAttrName) throws MappingException {
        // The ICF name is resolved first, so an unmapped native name throws even when the field is
        // absent.
        String openicfAttrName = AttributeMapper.toOpenicfAttributeName(getClass(), nativeAttrName);
        if(!nativeAttrName.contains(".")) {
            if (m_object.has(nativeAttrName)) {
                return AttributeBuilder.build(openicfAttrName, getValue(nativeAttrName));
            }
        } else {
            // Only one nesting level is read. For _internal.insertedOn the code takes the
            // _internal object and then its insertedOn key; any further segments are ignored.
            String prefix = nativeAttrName.split("\\.")[0];
            String postfix = nativeAttrName.split("\\.")[1];
            // Both keys must exist. The outer value is cast to JSONObject, so it has to be an
            // object.
            if (m_object.has(prefix) && ((JSONObject) m_object.get(prefix)).has(postfix) ) {
                return AttributeBuilder.build(openicfAttrName, ((JSONObject) m_object.get(prefix)).getString(postfix));
            }
        }

        return null;
    }

}
