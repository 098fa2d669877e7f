/*
 * Limits structure searches to records that lack pisteAudit.dateSuppressionLogique and whose state
 * attribute equals "Actif". Both conditions are ANDed onto the translated query, and attribute
 * names are mapped through ResedaStructure.
 */
package fr.seltatix.openicf.connectors.reseda.operation.filter;

import com.mongodb.client.model.Filters;

import fr.seltatix.openicf.connectors.reseda.objectclass.ResedaStructure;

import org.bson.BsonString;
import org.bson.conversions.Bson;

public class ResedaStructureFilterTranslator extends ResedaFilterTranslator {

    public ResedaStructureFilterTranslator(){
        super(ResedaStructure.class);
    }

    @Override
    protected Bson addSpecficFilters(Bson query) {
        // Filter to consider just active/not logically deleted structures (dateSuppressionLogique absent)
        Bson notDeleted = Filters.exists("pisteAudit.dateSuppressionLogique", false);
        Bson active = Filters.eq(ResedaStructure.ATTR_STRUCTURE_ETAT, new BsonString("Actif"));
            return Filters.and(query, notDeleted, active);
    }
}
