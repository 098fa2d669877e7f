/*
 * Parameterized JUnit tests that run every test method twice, once for ACCOUNT and once for GROUP.
 * They check name-to-uid resolution, listing everything through search, equality filters on name
 * and on uid, and starts-with, ends-with and contains filters on name. Expected values come from
 * properties whose keys start with the object class value, a dot, then a key such as ok.name or
 * ok.uid. The one-argument helpers at the end bind the current class, so each test reaches the
 * base-class search and property lookups without passing it.
 */
package fr.seltatix.openicf.connectors.test;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.identityconnectors.framework.common.exceptions.UnknownUidException;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.OperationOptionsBuilder;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.Filter;
import org.identityconnectors.framework.common.objects.filter.FilterBuilder;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Base class for other tests containing some common test code for account and group.
 */
@RunWith(Parameterized.class)
public abstract class AbstractConnectorObjectTests extends AbstractConnectorTests {

	/**
	 * Object class for the current parameter run, set once per test instance by the constructor
	 * and read by every test and helper.
	 */
	private ObjectClass	_oc;

	/**
	 * Each inner array is the argument list for one constructor call, and the name pattern labels
	 * each run with its object class.
	 */
	@Parameterized.Parameters(name = "{0}")
	public static Collection<ObjectClass[]> classes() {
		return Arrays.asList(new ObjectClass[][] { { ObjectClass.ACCOUNT }, { ObjectClass.GROUP } });
	}

	public AbstractConnectorObjectTests(ObjectClass oc) {
		this._oc = oc;
	}

	@Test
	public void resolve() {
		logger.info("Running resolve " + _oc.getObjectClassValue());
		OperationOptions options = new OperationOptionsBuilder().build();

		// Resolving the configured known name must return exactly the configured uid.
		Uid uid = testConnector.resolveUsername(_oc, getProperty("ok.name"), options);
		Assert.assertEquals(uid.getUidValue(), getProperty("ok.uid"));

		try {
			// An unknown name must raise UnknownUidException, so reaching fail means the connector
			// returned a uid instead of throwing.
			uid = testConnector.resolveUsername(_oc, getProperty("unknown.name"), options);
			Assert.fail("Expected UnknownUidException");
		} catch (UnknownUidException uue) {
			// good
		}
	}

	@Test
	public void list() {
		logger.info("Running list " + _oc.getObjectClassValue());
		// A null filter searches all objects of the class, and at least one must come back.
		List<ConnectorObject> items = getObjects(null);
		Assert.assertNotEquals(items.size(), 0L);
	}

	@Test
	public void eqNAME() {
		logger.info("eqNAME...");
		// getObject throws when the filter matches more than one object, so the configured name
		// must be unique within the class.
		ConnectorObject item = getObject(FilterBuilder.equalTo(new Name(getProperty("ok.name"))));
		Assert.assertEquals(item.getName().getNameValue(), getProperty("ok.name"));
		Assert.assertEquals(item.getUid().getUidValue(), getProperty("ok.uid"));
	}

	@Test
	public void eqUID() {
		logger.info("eqUID...");
		ConnectorObject item = getObject(FilterBuilder.equalTo(new Uid(getProperty("ok.uid"))));
		Assert.assertEquals(item.getName().getNameValue(), getProperty("ok.name"));
		Assert.assertEquals(item.getUid().getUidValue(), getProperty("ok.uid"));
	}

	@Test
	public void print() {
		logger.info("Printing...");
		ConnectorObject item = getObject(FilterBuilder.equalTo(new Uid(getProperty("ok.uid"))));
		// Curly braces in the object's text are replaced by parentheses before the text is passed
		// to the logger as its message.
		String desc = item.toString().replace("{", "(").replace("}", ")");
		logger.info(desc);
	}

	@Test
	public void swNAME() {
		logger.info("swNAME...");
		// The prefix is the first character of the known name, for example "jdoe" gives "j". Every
		// returned name must start with it, and an empty name makes substring throw.
		String firstLetter = getProperty("ok.name").substring(0, 1);
		List<ConnectorObject> items = getObjects(FilterBuilder.startsWith(new Name(firstLetter)));
		Assert.assertNotEquals(items.size(), 0L);
		for (ConnectorObject co : items) {
			Assert.assertTrue(co.getName().getNameValue().startsWith(firstLetter));
		}
	}

	@Test
	public void ewNAME() {
		logger.info("ewNAME...");
		// The suffix is the last character, for example "jdoe" gives "e". The filter must return
		// at least one object, and every name must end with that character.
		String lastLetter = getProperty("ok.name").substring(getProperty("ok.name").length() - 1);
		List<ConnectorObject> items = getObjects(FilterBuilder.endsWith(new Name(lastLetter)));
		Assert.assertNotEquals(items.size(), 0L);
		for (ConnectorObject co : items) {
			Assert.assertTrue(co.getName().getNameValue().endsWith(lastLetter));
		}
	}

	@Test
	public void coNAME() {
		logger.info("coNAME...");
		// substring(1, 2) takes the second character, for example "jdoe" gives "d", so the known
		// name needs at least two characters or this throws StringIndexOutOfBoundsException.
		String substring = getProperty("ok.name").substring(1, 2);
		List<ConnectorObject> items = getObjects(FilterBuilder.contains(new Name(substring)));
		Assert.assertNotEquals(items.size(), 0L);
		for (ConnectorObject co : items) {
			Assert.assertTrue(co.getName().getNameValue().contains(substring));
		}
	}

	/**
	 * Fixes the object class to the current parameter, so tests call the base-class lookup without
	 * repeating it.
	 */
	protected String getProperty(String prop) {
		return getProperty(_oc, prop);
	}

	protected List<ConnectorObject> getObjects(Filter f) {
		return getObjects(_oc, f);
	}

	protected ConnectorObject getObject(Filter f) {
		return getObject(_oc, f);
	}
}
