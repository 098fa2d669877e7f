/*
 * Starts a local mail server from the mailboxes test resource directory, builds a ConnectorFacade
 * for ZimbraConnector pointed at localhost, and checks test, resolveUsername, search and
 * authenticate through it. The server starts once before the tests and stops after all of them,
 * and every test shares the static facade. Searches answer only exact Name or Uid matches: every
 * other filter, and no filter at all, returns nothing.
 */
package fr.seltatix.openicf.connectors.zimbra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.List;

import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.api.APIConfiguration;
import org.identityconnectors.framework.api.ConnectorFacade;
import org.identityconnectors.framework.api.ConnectorFacadeFactory;
import org.identityconnectors.framework.common.exceptions.InvalidCredentialException;
import org.identityconnectors.framework.common.exceptions.UnknownUidException;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.Filter;
import org.identityconnectors.framework.common.objects.filter.FilterBuilder;
import org.identityconnectors.test.common.TestHelpers;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.mail.MailServer;

/**
 * Runs the connector through the framework against the mail stand-in (SMTP on 25, IMAPS on 993).
 * The surefire argLine resolves mta01.mail.example to this machine and trusts the stand-in's certificate.
 */
public class ZimbraConnectorTest {

	private static ConnectorFacade facade;

	@BeforeClass
	public static void startMailServer() throws Exception {
		// The resource is turned into a file path, so the mailboxes directory must sit on the test
		// classpath as a real directory, not inside a jar.
		MailServer.start(new File(ZimbraConnectorTest.class.getResource("/mailboxes").toURI()).getPath());
		ZimbraConfiguration configuration = new ZimbraConfiguration();
		// localhost reaches the mail server started above.
		configuration.setHost("localhost");
		APIConfiguration apiConfiguration = TestHelpers.createTestConfiguration(ZimbraConnector.class, configuration);
		// the framework must not filter the results again: the connector's own answer is under test
		apiConfiguration.getResultsHandlerConfiguration().setEnableFilteredResultsHandler(false);
		facade = ConnectorFacadeFactory.getInstance().newInstance(apiConfiguration);
	}

	@AfterClass
	public static void stopMailServer() throws Exception {
		MailServer.stop();
	}

	/**
	 * Lists every account object the facade returns for the filter.
	 */
	private static List<ConnectorObject> search(Filter filter) {
		return TestHelpers.searchToList(facade, ObjectClass.ACCOUNT, filter);
	}

	@Test
	public void testAndResolveUsername() {
		// test must pass first, and resolving returns the mail address itself as the Uid.
		facade.test();
		assertEquals(new Uid("alice@mail.example"),
				facade.resolveUsername(ObjectClass.ACCOUNT, "alice@mail.example", null));
		try {
			// A mailbox the server does not hold raises UnknownUidException rather than returning
			// null.
			facade.resolveUsername(ObjectClass.ACCOUNT, "carol@mail.example", null);
			fail("an unknown mailbox must not resolve");
		} catch (UnknownUidException e) {
			// expected
		}
	}

	@Test
	public void searchByNameOrUid() {
		List<ConnectorObject> found = search(FilterBuilder.equalTo(new Name("bob@mail.example")));
		assertEquals(1, found.size());
		assertEquals("bob@mail.example", found.get(0).getUid().getUidValue());
		// The Uid equals the mail address, so a Uid filter finds the same mailbox as a Name
		// filter.
		assertEquals(1, search(FilterBuilder.equalTo(new Uid("alice@mail.example"))).size());
		assertEquals(0, search(FilterBuilder.equalTo(new Uid("carol@mail.example"))).size());
		// Prefix filters, other attributes and a null filter all return no objects.
		assertEquals(0, search(FilterBuilder.startsWith(new Name("alice@"))).size());
		assertEquals(0, search(FilterBuilder.equalTo(AttributeBuilder.build("mail", "alice@mail.example"))).size());
		assertEquals(0, search(null).size());
	}

	@Test
	public void authenticate() {
		// authenticate returns the account's Uid when the password matches, and another account's
		// password raises InvalidCredentialException.
		assertEquals(new Uid("alice@mail.example"), facade.authenticate(ObjectClass.ACCOUNT, "alice@mail.example",
				new GuardedString("alice-secret".toCharArray()), null));
		try {
			facade.authenticate(ObjectClass.ACCOUNT, "alice@mail.example",
					new GuardedString("bob-secret".toCharArray()), null);
			fail("a wrong password must be refused");
		} catch (InvalidCredentialException e) {
			// expected
		}
	}
}
