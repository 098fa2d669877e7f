/*
 * Callback returning extra attributes for one fetched object, given the connector and options;
 * search adds each returned attribute to that object before conversion.
 */
package fr.seltatix.openicf.connectors.jsonrest.operation;

import fr.seltatix.openicf.connectors.jsonrest.JsonRestConnector;
import fr.seltatix.openicf.connectors.jsonrest.objectclass.JsonRestObject;

import java.util.Set;

import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.OperationOptions;

public interface JsonRestObjectAdditionalAttributesSearch

{
    public Set<Attribute> search(JsonRestConnector conn, OperationOptions options, JsonRestObject obj);
}
