/*
 * Runs the shared tests of AbstractConnectorBasicTests against a ResedaServer seeded from
 * reseda-seed.json, after filling the inherited logger, properties and testConnector fields. The
 * server is started on the port named in the connector.serviceAddress test property, and the
 * connector is configured with that same address.
 */
package fr.seltatix.openicf.connectors.reseda;

import fr.seltatix.openicf.connectors.test.AbstractConnectorBasicTests;

import java.net.URI;
import java.nio.file.Paths;

import org.identityconnectors.common.logging.Log;
import org.identityconnectors.test.common.TestHelpers;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubs.reseda.ResedaServer;

/**
 * The shared connect and schema tests, against the stand-in at the address config.groovy gives.
 */
public class ResedaConnectorBasicTests extends AbstractConnectorBasicTests {

    @BeforeClass
    public static void setUp() throws Exception {
        logger = Log.getLog(ResedaConnectorBasicTests.class);
        properties = TestHelpers.getProperties(ResedaConnector.class);
        ResedaConfiguration configuration = new ResedaConfiguration();
        configuration.setServiceAddress(properties.getStringProperty("connector.serviceAddress"));
        // The port comes from connector.serviceAddress, so that property must be a URI with an
        // explicit port; without one, URI.getPort gives -1.
        ResedaServer.start(URI.create(configuration.getServiceAddress()).getPort(),
                Paths.get(ResedaConnectorBasicTests.class.getResource("/reseda-seed.json").toURI()).toString());
        testConnector = factory.newInstance(TestHelpers.createTestConfiguration(ResedaConnector.class, configuration));
    }

    @AfterClass
    public static void stopService() {
        ResedaServer.stop();
    }
}
