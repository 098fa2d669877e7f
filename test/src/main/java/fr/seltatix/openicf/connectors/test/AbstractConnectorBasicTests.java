/*
 * JUnit tests that run against the connector facade, logger and property bag held in the shared
 * base fields. They check the connection, write the schema to the log, and make an authentication
 * call, marked ignored, with the login user and password taken from the properties.
 */
package fr.seltatix.openicf.connectors.test;

import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.junit.Ignore;
import org.junit.Test;

/**
 * Base class for other tests containing some common test code.
 */
public abstract class AbstractConnectorBasicTests extends AbstractConnectorTests {

	@Test
	public void connect() {
		logger.info("Testing connection...");
		testConnector.test();
	}

	@Test
	public void schema() {
		logger.info("Printing schema...");
		logger.info(testConnector.schema().toString());
	}

	@Test
	@Ignore
	public void authenticate() {
		logger.info("Auth tests...");
		testConnector.authenticate(ObjectClass.ACCOUNT, properties.getStringProperty("connector.loginUser"), properties.getProperty(
				"connector.password", GuardedString.class), null);
	}
}
