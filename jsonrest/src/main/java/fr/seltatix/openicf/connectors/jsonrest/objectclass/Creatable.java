/*
 * Contract for objects supplying a JSON creation body and target path.
 */
package fr.seltatix.openicf.connectors.jsonrest.objectclass;

import org.json.JSONObject;

public interface Creatable
{

    JSONObject getCreatePayload();
    public String getCreatePath();
}
