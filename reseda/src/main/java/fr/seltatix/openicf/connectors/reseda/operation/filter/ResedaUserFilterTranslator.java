package fr.seltatix.openicf.connectors.reseda.operation.filter;

import com.mongodb.client.model.Filters;

import fr.seltatix.openicf.connectors.reseda.objectclass.ResedaUser;

import org.bson.conversions.Bson;

/**
 * Restricts every user search to users without a deletion mark.
 */
public class ResedaUserFilterTranslator extends ResedaFilterTranslator {

    public ResedaUserFilterTranslator(){
        super(ResedaUser.class);
    }

    /*
       This method allows to add specific filters to ResedaUsers (not to be executed for other objects)
        */
    @Override
    protected Bson addSpecficFilters(Bson query) {
        // Filter to consider just active users (deletedOn absent)
            Bson notDeleted = Filters.exists("_internal.deletedOn", false);
            // ANDed with the whole translated query, so an Or in the request cannot bring back
            // deleted users.
            return Filters.and(query, notDeleted);
    }
}
