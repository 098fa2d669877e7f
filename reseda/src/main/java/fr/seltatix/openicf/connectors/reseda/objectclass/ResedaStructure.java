/*
 * Binds the RESEDA structures collection to the ICF STRUCTURE object class, with _id marked as uid
 * and codeUnite marked as name. All conversion logic is in the base class.
 */
package fr.seltatix.openicf.connectors.reseda.objectclass;

import fr.seltatix.openicf.attributes.mapping.OpenicfAttribute;
import fr.seltatix.openicf.attributes.mapping.OpenicfName;
import fr.seltatix.openicf.attributes.mapping.OpenicfObject;
import fr.seltatix.openicf.attributes.mapping.OpenicfUid;
import fr.seltatix.openicf.connectors.reseda.ResedaCollection;

import org.json.JSONObject;

/**
 * Structure
 *
 */
@OpenicfObject(oclass = "STRUCTURE")
@ResedaCollection(name = "structures")
public class ResedaStructure extends AbstractResedaObject {

    /** Structure attributes */
    @OpenicfUid
    public static String ATTR_STRUCTURE_ID = "_id";
    /**
     * The name is a separate field from the uid, so conversion fails on any document that lacks
     * codeUnite.
     */
    @OpenicfName
    public static String ATTR_STRUCTURE_CODEUNITE = "codeUnite";
    @OpenicfAttribute
    public static String ATTR_STRUCTURE_SIGLEUNITE = "sigleUnite";
    @OpenicfAttribute
    public static String ATTR_STRUCTURE_INTITULE = "intituleUnite";
    @OpenicfAttribute
    public static String ATTR_STRUCTURE_ETAT = "etatStructure";
    /** Technical attributes added to the JSON document, common to all entities */
    @OpenicfAttribute(name="created")
    public static String ATTR_INSERTED_ON="_internal.insertedOn";
    /**
     * The dotted fields are read from the nested _internal object. The sync compares the
     * attributes named updated and deleted to detect deletions.
     */
    @OpenicfAttribute(name="updated")
    public static String ATTR_UPDATED_ON="_internal.updatedOn";
    @OpenicfAttribute(name="deleted")
    public static String ATTR_DELETED_ON="_internal.deletedOn";

    /**
     * Constructor of the multipurpose object
     * @param json, the native JSON object
     */
    public ResedaStructure(JSONObject json) {
        // Must stay public with this signature, because search and sync call
        // getConstructor(JSONObject.class) on the class.
        super(json);
    }

}
