/*
 * Shared static state and helpers for connector tests: a property bag, a logger and a connector
 * facade, which subclasses must assign before any test runs, plus a facade factory. Searches
 * collect their results into a list through ToListResultsHandler, and single-object lookup is
 * built on that list. Property keys are formed as a prefix, a dot and a key, where the prefix is
 * usually an object class value. The facade reference is cleared once all tests of a class have
 * finished.
 */
package fr.seltatix.openicf.connectors.test;

import java.util.List;

import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.api.ConnectorFacade;
import org.identityconnectors.framework.api.ConnectorFacadeFactory;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.UnknownUidException;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.OperationOptionsBuilder;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.Filter;
import org.identityconnectors.test.common.PropertyBag;
import org.identityconnectors.test.common.ToListResultsHandler;
import org.junit.AfterClass;
import org.junit.Assert;

/**
 * Base class for other tests containing some common test code for abstract connectors.
 */
public abstract class AbstractConnectorTests {

	/**
	 * Null until a subclass assigns it; every getProperty call dereferences it, so a lookup made
	 * before assignment fails with NullPointerException.
	 */
	protected static PropertyBag			properties	= null;

	protected static Log					logger;

	/**
	 * Facade that every test runs against. Being static, it is shared by all tests of a class
	 * until tearDown sets it back to null.
	 */
	protected static ConnectorFacade		testConnector;
	protected static ConnectorFacadeFactory	factory		= ConnectorFacadeFactory.getInstance();

	@AfterClass
	public static void tearDown() {
		testConnector = null;
	}

	/**
	 * Performs the same checks as the parameterized resolve test, but takes the object class as an
	 * argument on each call.
	 */
	@Deprecated
	public void resolve(ObjectClass oc) {
		logger.info("Running resolve " + oc.getObjectClassValue());
		OperationOptions options = new OperationOptionsBuilder().build();

		Uid uid = testConnector.resolveUsername(oc, getProperty(oc, "ok.name"), options);
		Assert.assertEquals(uid.getUidValue(), getProperty(oc, "ok.uid"));

		try {
			uid = testConnector.resolveUsername(oc, getProperty(oc, "unknown.name"), options);
			Assert.fail("Expected UnknownUidException");
		} catch (UnknownUidException uue) {
			// good
		}
	}

	protected List<ConnectorObject> getObjects(ObjectClass oc, Filter f) {
		OperationOptions options = new OperationOptionsBuilder().build();
		// The handler gathers each object the search delivers, and the list is read only after
		// search has returned.
		ToListResultsHandler results = new ToListResultsHandler();
		testConnector.search(oc, f, results, options);
		return results.getObjects();
	}

	/**
	 * More than one match throws ConnectorException, and an empty result makes items.get(0) throw
	 * IndexOutOfBoundsException, so callers get an object only when exactly one matches.
	 */
	protected ConnectorObject getObject(ObjectClass oc, Filter f) {
		List<ConnectorObject> items = getObjects(oc, f);
		if (items.size() > 1) {
			throw new ConnectorException("More than one item for:" + f.toString());
		}
		return items.get(0);
	}

	protected void list(ObjectClass oc) {
		logger.info("Running list " + oc.getObjectClassValue());
		List<ConnectorObject> items = getObjects(oc, null);
		// Passes only if the unfiltered search returns at least one object.
		Assert.assertNotEquals(items.size(), 0L);
	}

	@Deprecated
	protected String getUserProperty(String prop) {
		return getProperty(ObjectClass.ACCOUNT, prop);
	}

	@Deprecated
	protected String getGroupProperty(String prop) {
		return getProperty(ObjectClass.GROUP, prop);
	}

	protected String getProperty(ObjectClass oc, String prop) {
		return getProperty(oc.getObjectClassValue(), prop);
	}

	/**
	 * Joins prefix and prop with a dot, for example prefix "g" and "ok.uid" give "g.ok.uid", then
	 * reads that key as a string from the property bag.
	 */
	protected String getProperty(String prefix, String prop) {
		return properties.getStringProperty(prefix + "." + prop);
	}
}
