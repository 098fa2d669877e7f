/*
 * Maps one account of the service to OpenICF. The annotated constants pair native JSON keys with
 * OpenICF names. The create, update and delete methods give the payload and path that each request
 * uses. Every path starts from the class's RestPath value, and the update and delete paths append
 * the uid and ".json" to it. The Location constructor turns the answer to a create back into a
 * uid.
 */
package fr.seltatix.openicf.connectors.jsonrest.example;

import fr.seltatix.openicf.attributes.mapping.OpenicfAttribute;
import fr.seltatix.openicf.attributes.mapping.OpenicfName;
import fr.seltatix.openicf.attributes.mapping.OpenicfObject;
import fr.seltatix.openicf.attributes.mapping.OpenicfUid;
import fr.seltatix.openicf.connectors.jsonrest.objectclass.Creatable;
import fr.seltatix.openicf.connectors.jsonrest.objectclass.Deletable;
import fr.seltatix.openicf.connectors.jsonrest.objectclass.JsonRestObject;
import fr.seltatix.openicf.connectors.jsonrest.objectclass.RestPath;
import fr.seltatix.openicf.connectors.jsonrest.objectclass.Updatable;

import java.net.URI;

import org.identityconnectors.framework.common.objects.Uid;
import org.json.JSONObject;

/**
 * An account of the service's accounts collection.
 */
@OpenicfObject(oclass = "__ACCOUNT__")
@RestPath(path = "/v1/accounts/v1/")
public class ExampleAccount extends JsonRestObject implements Creatable, Updatable, Deletable {

  @OpenicfUid
  public static final String ATTR_ID = "_id";
  @OpenicfName
  public static final String ATTR_LOGIN = "login";
  @OpenicfAttribute
  public static final String ATTR_MAIL = "mail";
  /**
   * The native key "sn" is seen by OpenICF as "lastName", while "mail" keeps its own name.
   */
  @OpenicfAttribute(name = "lastName")
  public static final String ATTR_SN = "sn";

  public ExampleAccount(JSONObject json) {
    super(json);
  }

  public ExampleAccount(Uid uid) {
    super(uid);
  }

  /** The Location of a created account ends with <id>.json */
  public ExampleAccount(URI location) {
    // The regex removes everything up to the last slash and a trailing ".json", so a Location path
    // "/v1/accounts/v1/7.json" gives the uid "7".
    this(new Uid(location.getPath().replaceAll("^.*/|\\.json$", "")));
  }

  private String getPath() {
    return getClass().getAnnotation(RestPath.class).path();
  }

  @Override
  public JSONObject getCreatePayload() {
    // The JSON held by the object is sent as it is, for both create and update.
    return object;
  }

  @Override
  public String getCreatePath() {
    return getPath();
  }

  @Override
  public JSONObject getUpdatePayload() {
    return object;
  }

  @Override
  public String getUpdatePath() {
    // Update and delete address the same per-account document: the prefix, then the uid, then
    // ".json".
    return getPath() + getUid() + ".json";
  }

  @Override
  public String getDeletePath() {
    return getPath() + getUid() + ".json";
  }
}
