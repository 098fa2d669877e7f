/*
 * Contract for objects supplying an update body and its target path.
 */
package fr.seltatix.openicf.connectors.jsonrest.objectclass;

import org.json.JSONObject;

public interface Updatable
{
    public JSONObject getUpdatePayload();

    public String getUpdatePath();

}
