package fr.seltatix.openicf.connectors.jsonrest.objectclass;

import fr.seltatix.openicf.connectors.jsonrest.operation.JsonRestObjectAdditionalAttributesSearch;

/**
 * Search calls this once for every object it finds.
 */
public interface Searchable
{

    // Used to search attributes not reachable through search operation
    public JsonRestObjectAdditionalAttributesSearch getAdditionalAttributesSearch();
}
