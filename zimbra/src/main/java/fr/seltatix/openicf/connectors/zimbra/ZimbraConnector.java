package fr.seltatix.openicf.connectors.zimbra;

import expectj.ExpectJ;
import expectj.Spawn;
import expectj.TimeoutException;

import java.io.IOException;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

import org.identityconnectors.common.logging.Log;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.InvalidCredentialException;
import org.identityconnectors.framework.common.exceptions.UnknownUidException;
import org.identityconnectors.framework.common.objects.ConnectorObjectBuilder;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.ResultsHandler;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.FilterTranslator;
import org.identityconnectors.framework.spi.Configuration;
import org.identityconnectors.framework.spi.Connector;
import org.identityconnectors.framework.spi.ConnectorClass;
import org.identityconnectors.framework.spi.operations.AuthenticateOp;
import org.identityconnectors.framework.spi.operations.ResolveUsernameOp;
import org.identityconnectors.framework.spi.operations.SearchOp;
import org.identityconnectors.framework.spi.operations.TestOp;

/**
 * ZimbraConnector implements a read-only Connector for the Zimbra Service.
 */
@ConnectorClass(displayNameKey = "zimbra.connector.display", configurationClass = ZimbraConfiguration.class)
public class ZimbraConnector implements Connector, AuthenticateOp,
		ResolveUsernameOp, SearchOp<String>, TestOp {

	/**
	 * Setup logging.
	 */
	protected static final Log logger = Log.getLog(ZimbraConnector.class);

	/**
	 * Place holder for the {@link Configuration} passed into the initialize
	 * method.
	 */
	private ZimbraConfiguration m_configuration;

	/**
	 * Gets the Configuration context for this connector.
	 * 
	 * @return The current {@link Configuration}
	 */
	public Configuration getConfiguration() {
		return m_configuration;
	}

	/**
	 * Initialize method for this <code>Connector</code> .
	 * 
	 * @param cfg
	 *            the configuration object.
	 */
	public void init(final Configuration cfg) {
		m_configuration = (ZimbraConfiguration) cfg;
	}

	/**
	 * Disposes of the <code>Connector</code>'s resources.
	 * 
	 * @see Connector#dispose()
	 */
	public void dispose() {
	}

	public void test() {
	}

	/**
	 * Resolve the username.
	 * 
	 * @see ResolveUsernameOp#resolveUsername(ObjectClass, String,
	 *      OperationOptions)
	 */
	public Uid resolveUsername(final ObjectClass objectClass,
			final String username, final OperationOptions options) {
		if (!objectClass.is(ObjectClass.ACCOUNT_NAME)) {
			throw new UnsupportedOperationException("ObjectClass: '"
					+ objectClass.getObjectClassValue()
					+ "' is not supported by ResolveUsernameOp.");
		}

		if (username == null) {
			throw new InvalidCredentialException("Username can't be null.");
		}

		// An address the mail server rejects throws UnknownUidException, which is not caught here.
		checkValidEmail(username);

		return new Uid(username);
	}

	public FilterTranslator<String> createFilterTranslator(
			final ObjectClass oclass, final OperationOptions options) {

		return new ZimbraFilterTranslator();
	}

	/**
	 * Fetch account information.
	 * 
	 * @see SearchOp#executeQuery(ObjectClass, Object,
	 *      ResultsHandler, OperationOptions)
	 */
	@Override
	public void executeQuery(final ObjectClass oclass, final String query,
			final ResultsHandler handler, final OperationOptions options) {

		if (oclass.is(ObjectClass.ACCOUNT_NAME)) {

			// The translator produces a query only for equality on Name or Uid. Any other search
			// reaches this point with no query and returns nothing.
			if (query == null) {

				// filtering query does not select this object
				return;
			}

			try {

				// The Uid and the Name are both the email address itself. When the address is
				// rejected, the handler is never called, so the search returns no object.
				checkValidEmail(query);

				ConnectorObjectBuilder builder = new ConnectorObjectBuilder()
						.setObjectClass(oclass);
				builder.setUid(query);

				builder.setName(query);

				// pass it up
				handler.handle(builder.build());

			} catch (UnknownUidException uue) {
				// That's fine when we search for 1 user in particular, means
				// no such user
			}
		}
	}

	/**
	 * Authenticate method for this <code>Connector</code> .
	 * 
	 * @see AuthenticateOp#authenticate(ObjectClass, String, GuardedString,
	 *      OperationOptions)
	 */
	public Uid authenticate(final ObjectClass objectClass,
			final String username, final GuardedString password,
			final OperationOptions options) {

		// The accessor only sees the clear characters inside access(), so they are copied out
		// through a one-element array.
		final String[] clearText = new String[1];
		GuardedString.Accessor accessor = new GuardedString.Accessor() {
			public void access(char[] clearChars) {
				clearText[0] = new String(clearChars);
			}
		};
		password.access(accessor);

		Properties props = System.getProperties();
		props.setProperty("mail.store.protocol", "imaps");

		// The IMAPS host comes from the configuration. The SMTP check below uses its own host
		// name.
		Session session = Session.getDefaultInstance(props, null);
		// protocol tracing would print the login credentials
		session.setDebug(false);

		try {
			Store store = session.getStore("imaps");
			store.connect(m_configuration.getHost(), username, clearText[0]);
			store.close();
		} catch (NoSuchProviderException e) {
			throw new ConnectorException(e);
		} catch (MessagingException e) {
			throw new InvalidCredentialException(e);
		}
		// success
		return new Uid(username);
	}

	/**
	 * Check valid zimbra user email by opening an SMTP dialogue with the
	 * mail server and waiting for the recipient to be accepted.
	 * 
	 * @param email
	 */
	private void checkValidEmail(final String email) throws UnknownUidException {

		// line breaks would inject further SMTP commands
		if (email.indexOf('\r') >= 0 || email.indexOf('\n') >= 0) {
			throw new UnknownUidException("Unknown user: " + email);
		}

		// Each expect() below waits at most 5 seconds for its text before throwing
		// TimeoutException; the spawn itself is stopped 5 seconds after it starts.
		ExpectJ expect = new ExpectJ(5);
		Spawn sh;

		try {
			sh = expect.spawn("mta01.mail.example", 25);
		} catch (IOException e) {
			throw new ConnectorException(e);
		}

		// Steps 1–4 of the SMTP dialogue: greeting, HELO and MAIL FROM must each get the expected
		// reply before the next command is sent. A failure here is a server problem, not an
		// unknown user.
		try {
			sh.expect("220 mta01.mail.example");
			sh.send("helo mta01.mail.example\n");
			sh.expect("250 mta01.mail.example");
			sh.send("mail from: <idm-manager@mail.example>\n");
			sh.expect("250 2.1.0");
			sh.send("rcpt to: <" + email + ">\n");
		} catch (IOException e) {
			sh.stop();
			throw new ConnectorException(e);
		} catch (TimeoutException e) {
			sh.stop();
			throw new ConnectorException(e);
		}

		try {
			// 250 2.1.5 means the recipient was accepted. A rejection reply never matches, so it
			// ends as a timeout and is reported as an unknown user. The spawn is stopped on every
			// path.
			// Its wait ends before the spawn is stopped, so a rejection always ends as a timeout.
			sh.expect("250 2.1.5", 4);
		} catch (IOException e) {
			throw new ConnectorException(e);
		} catch (TimeoutException e) {
			throw new UnknownUidException("Unknown user: " + email);
		} finally {
			sh.stop();
		}
	}
}
