/*
 * Wraps one JSON record from a REST endpoint and turns it into an OpenICF ConnectorObject. The
 * record is held in object, set either directly or, through the Uid constructor, as a stub holding
 * only the identifier under its mapped native name. Attribute reads go through getValue, which
 * tries the name as a JsonPath expression and falls back to a plain key lookup when the path is
 * invalid. getConnectorObject walks the native attributes the mapper supports for the concrete
 * subclass, converts each one present, then adds any attributes attached earlier through
 * addAttribute.
 */
package fr.seltatix.openicf.connectors.jsonrest.objectclass;

import com.jayway.jsonpath.InvalidPathException;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import fr.seltatix.openicf.attributes.mapping.AttributeMapper;
import fr.seltatix.openicf.attributes.mapping.MappingException;
import fr.seltatix.openicf.attributes.mapping.OpenicfObject;
import fr.seltatix.openicf.connectors.jsonrest.JsonRestConnector;
import fr.seltatix.openicf.connectors.jsonrest.operation.JsonRestObjectAdditionalAttributesSearch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.ConnectorObjectBuilder;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.Uid;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses need the OpenicfObject annotation, since getConnectorObject reads its oclass, and
 * public constructors taking a JSONObject or a Uid for the operations that build them
 * reflectively.
 */
public abstract class JsonRestObject implements Searchable
{
    protected JSONObject object;
    /**
     * Extra attributes fetched outside the main read; being a set, adding an equal attribute twice
     * keeps one copy.
     */
    private Set<Attribute> additionalAttributes = new HashSet<Attribute>();

    public JsonRestObject(JSONObject json)
    {
        this.object = json;
    }

    /**
     * Builds a stub whose only content is the identifier, which is enough for paths derived from
     * the Uid, as delete uses it.
     */
    public JsonRestObject(Uid uid)
    {
        this(new JSONObject());
        try
        {
            object.put(AttributeMapper.toNativeAttributeName(this.getClass(), Uid.NAME), uid.getUidValue());
        } catch (JSONException | MappingException e)
        {
            // Consider object creation as fatal
            throw new ConnectorException(e);
        }
    }

    public JSONObject getInitialObject()
    {
        return object;
    }

    public JsonRestObjectAdditionalAttributesSearch getAdditionalAttributesSearch()
    {
        // The default finds nothing extra; subclasses override it to fetch attributes the main
        // request does not return.
        return new JsonRestObjectAdditionalAttributesSearch()
        {
            public Set<Attribute> search(JsonRestConnector conn, OperationOptions options, JsonRestObject obj)
            {
                return new HashSet<>();
            }
        };
    }

    public void addAttribute(Attribute attribute)
    {
        additionalAttributes.add(attribute);
    }

    public String getUid()
    {
        try
        {
            // The Uid is whatever getValue finds at the mapped native name, as a string; a missing
            // attribute surfaces as a ConnectorException.
            return getValue(AttributeMapper.toNativeAttributeName(this.getClass(), Uid.NAME)).toString();
        } catch (JSONException | MappingException e)
        {
            // Consider UID non retrievable as fatal
            throw new ConnectorException(e);
        }
    }

    public String getName()
    {
        try
        {
            return getValue(AttributeMapper.toNativeAttributeName(this.getClass(), Name.NAME)).toString();
        } catch (JSONException | MappingException e)
        {
            // Consider NAME non retrievable as fatal
            throw new ConnectorException(e);
        }
    }

    public ConnectorObject getConnectorObject()
    {
        ObjectClass oclass = new ObjectClass(this.getClass().getAnnotation(OpenicfObject.class).oclass());
        ConnectorObjectBuilder builder = new ConnectorObjectBuilder().setObjectClass(oclass);
        try
        {
            // Add attributes
            for (String attr : AttributeMapper.getSupportedNativeAttributes(this.getClass()))
            {
                Attribute openicfAttr = nativeToOpenicfAttribute(attr);
                // Native attributes absent from the JSON come back null and are left out instead
                // of failing the whole object.
                if (openicfAttr != null)
                    builder.addAttribute(openicfAttr);
            }
            // Add additional attributes
            builder.addAttributes(additionalAttributes);
            // Handle special Name attribute
            if (AttributeMapper.toNativeAttributeName(this.getClass(), Name.NAME)
                .equals(AttributeMapper.toNativeAttributeName(this.getClass(), Uid.NAME)))
                builder.setName(this.getName());

        } catch (JSONException | MappingException e)
        {
            // Consider conversion to ConnectorObject as fatal
            throw new ConnectorException(e);
        }
        return builder.build();
    }

    /**
     * Fallback for names JsonPath rejects: a missing key throws, JSON null gives null, an array is
     * copied into a List so it becomes multi-valued, and anything else is returned unchanged.
     */
    private Object getFinalValue(JSONObject jsonObjectToSearchIn, String attributeToGet)
    {
        if (!jsonObjectToSearchIn.has(attributeToGet))
        {
            throw new JSONException("Unknown attribute");
        }
        else if (jsonObjectToSearchIn.isNull(attributeToGet))
        {
            return null;
        }
        else
        {
            Object value = jsonObjectToSearchIn.get(attributeToGet);
            if (value instanceof JSONArray)
            {
                List<Object> values = new ArrayList<>();

                ((JSONArray) value).forEach(new Consumer<Object>()
                {
                    @Override
                    public void accept(Object element)
                    {
                        values.add(element);
                    }
                });
                return values;
            }
            else
            {
                return value;
            }
        }
    }

    protected Object getValue(JSONObject json, String attribute)
    {
        try
        {
            // The whole object is serialized on every read so JsonPath can parse it, which lets
            // nested fields be reached by a path expression.
            return JsonPath.read(json.toString(), attribute);
        } catch (PathNotFoundException pnfe)
        {
            // A valid path that matches nothing is reported like a missing key, which
            // nativeToOpenicfAttribute turns into an omitted attribute.
            throw new JSONException("No attribute");
        } catch (InvalidPathException ipe)
        {
            ipe.printStackTrace();
            // Names that are not valid paths are looked up as literal keys of the top-level
            // object.
            return getFinalValue(json, attribute);
        }
    }

    public Object getValue(String attribute) throws JSONException
    {
        return getValue(object, attribute);
    }

    @Override
    public String toString()
    {
        return object.toString();
    }

    protected Attribute nativeToOpenicfAttribute(String nativeAttrName)
        throws MappingException
    {
        // Uid and Name get their dedicated attribute types; every other name is built from the raw
        // value.
        String openicfAttrName = AttributeMapper.toOpenicfAttributeName(this.getClass(), nativeAttrName);
        if (openicfAttrName.equals(Uid.NAME))
            return new Uid(getUid());

        if (openicfAttrName.equals(Name.NAME))
            return new Name(getName());

        try
        {
            Object value = getValue(nativeAttrName);
            // A Collection value, such as the List from getFinalValue, yields a multi-valued
            // attribute; any other value gives a single-valued one.
            if (value instanceof Collection)
                return AttributeBuilder.build(openicfAttrName, (Collection<?>) value);
            else
                return AttributeBuilder.build(openicfAttrName, value);
        } catch (JSONException je)
        {
            return null;
        }

    }

}
