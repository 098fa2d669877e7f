/*
 * Runs the inherited AbstractConnectorObjectTests for the object class passed to the constructor,
 * on a fresh set of servers from ComputingStandIns.
 */
package fr.seltatix.openicf.connectors.computing;

import fr.seltatix.openicf.connectors.test.AbstractConnectorObjectTests;

import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.test.common.TestHelpers;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * The test kit's account and group tests, on the data of ComputingStandIns and config.groovy.
 */
public class ComputingObjectTests extends AbstractConnectorObjectTests {

	private static ComputingStandIns s;

	public ComputingObjectTests(ObjectClass oc) {
		super(oc);
	}

	/**
	 * Fills the base class's static logger, properties and testConnector before any test runs.
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		logger = Log.getLog(ComputingObjectTests.class);
		properties = TestHelpers.getProperties(ComputingConnector.class);
		s = ComputingStandIns.start();
		testConnector = s.facade;
	}

	@AfterClass
	public static void stop() throws Exception {
		s.stop();
	}
}
