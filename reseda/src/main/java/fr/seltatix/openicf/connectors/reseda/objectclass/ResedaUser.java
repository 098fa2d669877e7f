/*
 * Binds the RESEDA users collection to the ICF __ACCOUNT__ object class and lists the flat JSON
 * fields exposed as account attributes. One field, _id, carries both the uid and the name markers.
 * Values are read as strings through the base class, and the nested _internal dates give the
 * technical attributes.
 */
package fr.seltatix.openicf.connectors.reseda.objectclass;

import fr.seltatix.openicf.attributes.mapping.OpenicfAttribute;
import fr.seltatix.openicf.attributes.mapping.OpenicfName;
import fr.seltatix.openicf.attributes.mapping.OpenicfObject;
import fr.seltatix.openicf.attributes.mapping.OpenicfUid;
import fr.seltatix.openicf.connectors.reseda.ResedaCollection;

import org.json.JSONObject;

/**
 * User
 *
 */
@OpenicfObject(oclass="__ACCOUNT__")
@ResedaCollection(name = "users")
public class ResedaUser extends AbstractResedaObject {

    /** User attributes */
    @OpenicfUid @OpenicfName
    public static String ATTR_USER_UID = "_id";
    @OpenicfAttribute
    public static String ATTR_USER_GIVENNAME = "givenname";
    @OpenicfAttribute
    public static String ATTR_USER_SN = "sn";
    @OpenicfAttribute
    public static String ATTR_USER_MAIL = "mail";
    @OpenicfAttribute
    public static String ATTR_TELEPHONE_NUMBER = "telephonenumber";
    @OpenicfAttribute
    public static String ATTR_EMPLOYEE_NUMBER = "employeenumber";
    @OpenicfAttribute
    public static String ATTR_USER_DN = "dn";
    @OpenicfAttribute
    public static String ATTR_SCIENTIFIC_OFFICE = "refscientificoffice";
    @OpenicfAttribute
    public static String ATTR_REGIONAL_OFFICE = "refregionaloffice";
    @OpenicfAttribute
    public static String ATTR_NATURE = "refnature";
    @OpenicfAttribute
    public static String ATTR_OU = "ou";
    @OpenicfAttribute
    public static String ATTR_O = "o";
    /** Technical attributes added to the JSON document, common to all entities */
    @OpenicfAttribute(name="created")
    public static String ATTR_INSERTED_ON="_internal.insertedOn";
    /**
     * When the sync sees that deleted equals updated, for example when both hold the same
     * timestamp, it reports the account as a DELETE delta. Otherwise it reports CREATE_OR_UPDATE.
     */
    @OpenicfAttribute(name="updated")
    public static String ATTR_UPDATED_ON="_internal.updatedOn";
    @OpenicfAttribute(name="deleted")
    public static String ATTR_DELETED_ON="_internal.deletedOn";

    /**
     * Constructor of the multipurpose object
     * @param json
     */
    public ResedaUser(JSONObject json) {
        // Must stay public with this single JSONObject parameter, because the search and sync
        // operations instantiate users reflectively.
        super(json);
    }

    /**
    * {@inheritDoc}
    */
    @Override
    protected Object getValue(String attribute) {
        // Behaves exactly like the base class: the value is read with getString on the document.
        return super.getValue(attribute);
    }

}
