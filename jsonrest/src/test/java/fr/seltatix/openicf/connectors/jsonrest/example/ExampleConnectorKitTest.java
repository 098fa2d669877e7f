/*
 * Runs the shared jsonrest test kit on ExampleConnector. It supplies a configuration, a fresh
 * connector, whether resolving a username needs a find, and the checks for the account the kit
 * reads.
 */
package fr.seltatix.openicf.connectors.jsonrest.example;

import static org.junit.Assert.assertEquals;

import fr.seltatix.openicf.connectors.jsonrest.JsonRestConfiguration;
import fr.seltatix.openicf.connectors.jsonrest.JsonRestConnector;
import fr.seltatix.openicf.connectors.jsonrest.test.AbstractConnectorTest;

import org.identityconnectors.framework.common.objects.AttributeUtil;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.spi.AbstractConfiguration;

/**
 * The jsonrest test kit run on the example connector.
 */
public class ExampleConnectorKitTest extends AbstractConnectorTest {

  @Override
  protected AbstractConfiguration getConfiguration() {
    JsonRestConfiguration configuration = new JsonRestConfiguration();
    // Only the service address is set, so authentication stays at its default, NONE.
    configuration.setServiceAddress("http://127.0.0.1");
    return configuration;
  }

  @Override
  protected JsonRestConnector<JsonRestConfiguration> getConnector() {
    return new ExampleConnector();
  }

  /** The login differs from the uid, so resolving a username is a find. */
  @Override
  protected Boolean isResolveAFind() {
    return true;
  }

  @Override
  protected void checkAccountConnectorObject(ConnectorObject connectorObject) {
    // These are the values of the account with uid "1". ExampleConnectorTest.readByUid asserts the
    // same login, mail and lastName.
    assertEquals("1", connectorObject.getUid().getUidValue());
    assertEquals("jdoe", connectorObject.getName().getNameValue());
    assertEquals("jdoe@example.org", AttributeUtil.getStringValue(connectorObject.getAttributeByName("mail")));
    assertEquals("Doe", AttributeUtil.getStringValue(connectorObject.getAttributeByName("lastName")));
  }
}
