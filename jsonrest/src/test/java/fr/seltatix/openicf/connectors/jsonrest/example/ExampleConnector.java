/*
 * Connects the jsonrest operation helpers to ExampleAccount for the single object class it
 * supports. A search first goes through the filter translator, which turns OpenICF filters into a
 * BsonDocument using ExampleAccount. getItems then hands that document and the skip offset to a
 * JsonRestObjectSearch. Create, update and delete each build a one-shot operation object on this
 * connector and ExampleAccount, then run it. Requests come from ExampleRequestBuilder, whose path
 * prefix is read from the RestPath of the class asked for.
 */
package fr.seltatix.openicf.connectors.jsonrest.example;

import fr.seltatix.openicf.connectors.jsonrest.JsonRestConfiguration;
import fr.seltatix.openicf.connectors.jsonrest.JsonRestConnector;
import fr.seltatix.openicf.connectors.jsonrest.JsonRestRequestBuilder;
import fr.seltatix.openicf.connectors.jsonrest.objectclass.RestPath;
import fr.seltatix.openicf.connectors.jsonrest.objectclass.Searchable;
import fr.seltatix.openicf.connectors.jsonrest.operation.JsonRestObjectCreate;
import fr.seltatix.openicf.connectors.jsonrest.operation.JsonRestObjectDelete;
import fr.seltatix.openicf.connectors.jsonrest.operation.JsonRestObjectSearch;
import fr.seltatix.openicf.connectors.jsonrest.operation.JsonRestObjectUpdate;
import fr.seltatix.openicf.connectors.jsonrest.operation.filter.JsonRestFilterTranslator;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Set;

import org.bson.BsonDocument;
import org.identityconnectors.framework.common.exceptions.ConnectorIOException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.FilterTranslator;
import org.identityconnectors.framework.spi.ConnectorClass;
import org.identityconnectors.framework.spi.operations.CreateOp;
import org.identityconnectors.framework.spi.operations.DeleteOp;
import org.identityconnectors.framework.spi.operations.UpdateOp;

/**
 * Example connector on the jsonrest library: accounts of one collection of the service.
 */
@ConnectorClass(displayNameKey = "example.connector.display", configurationClass = JsonRestConfiguration.class)
public class ExampleConnector extends JsonRestConnector<JsonRestConfiguration> implements CreateOp, UpdateOp, DeleteOp {

  @Override
  protected String[] getSupportedObjectClasses() {
    // Only the account object class is listed.
    return new String[] {ObjectClass.ACCOUNT_NAME};
  }

  @Override
  public FilterTranslator<BsonDocument> createFilterTranslator(ObjectClass oc, OperationOptions options) {
    // ExampleAccount is used whatever object class is passed.
    return new JsonRestFilterTranslator(ExampleAccount.class);
  }

  @Override
  protected List<ConnectorObject> getItems(ObjectClass oc, BsonDocument filter, OperationOptions options, int skip) {
    // The object class is not passed on. The search starts at the given skip offset, with options
    // such as page size and sort also handed to the search object.
    return new JsonRestObjectSearch(this, ExampleAccount.class, filter, skip, options).getItems();
  }

  @Override
  public JsonRestRequestBuilder getRequestBuilder(Class<? extends Searchable> searchable) {
    // The RestPath of the given class becomes the path prefix, so ExampleAccount gives
    // "/v1/accounts/v1/" and find() then targets "/v1/accounts/v1/find.json".
    return new ExampleRequestBuilder(searchable.getAnnotation(RestPath.class).path());
  }

  /** The HTTP client keeps no connection to check. */
  @Override
  public void checkAlive() {
  }

  /** Reads one account: the service answers and gives a list. */
  @Override
  public void test() {
    try {
      // A limit of 1 keeps the check to a single small read. Any I/O or URI error is wrapped in a
      // ConnectorIOException, keeping the original as its cause.
      callRequestForArray(getRequestBuilder(ExampleAccount.class).setLimit(1).find());
    } catch (IOException | URISyntaxException e) {
      throw new ConnectorIOException(e.getMessage(), e);
    }
  }

  @Override
  public Uid create(ObjectClass oc, Set<Attribute> attrs, OperationOptions options) {
    // As with update and delete, the object class is ignored and every call works on
    // ExampleAccount.
    return new JsonRestObjectCreate(this, ExampleAccount.class, attrs, options).create();
  }

  @Override
  public Uid update(ObjectClass oc, Uid uid, Set<Attribute> attrs, OperationOptions options) {
    return new JsonRestObjectUpdate(this, ExampleAccount.class, uid, attrs, options).update();
  }

  @Override
  public void delete(ObjectClass oc, Uid uid, OperationOptions options) {
    new JsonRestObjectDelete(this, ExampleAccount.class, uid, options).delete();
  }
}
