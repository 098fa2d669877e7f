/*
 * Contract for objects that name the path a delete request targets.
 */
package fr.seltatix.openicf.connectors.jsonrest.objectclass;

public interface Deletable
{
    public String getDeletePath();
}
