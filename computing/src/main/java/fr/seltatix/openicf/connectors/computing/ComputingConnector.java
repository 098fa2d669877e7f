/*
 * Provisions and reads user accounts across several back ends: an Oracle database over JDBC,
 * remctl commands sent to a NIS host through the inherited m_client, to an AFS/Kerberos host and
 * to a Coloss host, and a local CSV file handled by CSVFileConnector. init opens every one of
 * these handles, and all other operations share them until dispose releases them. Reads go through
 * getItems, which builds base objects from Oracle rows or NIS output and then adds attributes from
 * the other back ends, depending on which attributes were requested. Writes run their Oracle
 * statements with auto-commit off, issue the remctl commands, and commit only after every command
 * has returned. On failure they roll back Oracle, and create also undoes the remote steps it
 * recorded in a bit mask.
 */
package fr.seltatix.openicf.connectors.computing;

import fr.seltatix.openicf.connectors.computing.AFS.AFS;
import fr.seltatix.openicf.connectors.computing.NIS.NISpasswdBuilder;
import fr.seltatix.openicf.connectors.computing.UDB.UDB;
import fr.seltatix.openicf.connectors.computing.UDB.UDBBuilder;
import fr.seltatix.openicf.connectors.computing.kerberos.KerberosPrincipal;
import fr.seltatix.openicf.connectors.computing.local.CSV;
import fr.seltatix.openicf.connectors.remctl.RemctlConnector;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Normalizer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eyrie.remctl.client.RemctlClient;
import org.eyrie.remctl.client.RemctlResponse;
import org.eyrie.remctl.client.RemctlStatusException;
import org.eyrie.remctl.core.RemctlException;
import org.forgerock.openicf.csvfile.CSVFileConfiguration;
import org.forgerock.openicf.csvfile.CSVFileConnector;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.InvalidCredentialException;
import org.identityconnectors.framework.common.exceptions.UnknownUidException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.OperationOptionsBuilder;
import org.identityconnectors.framework.common.objects.OperationalAttributes;
import org.identityconnectors.framework.common.objects.PredefinedAttributes;
import org.identityconnectors.framework.common.objects.ResultsHandler;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.FilterBuilder;
import org.identityconnectors.framework.common.objects.filter.FilterTranslator;
import org.identityconnectors.framework.spi.Configuration;
import org.identityconnectors.framework.spi.ConnectorClass;
import org.identityconnectors.framework.spi.operations.CreateOp;
import org.identityconnectors.framework.spi.operations.DeleteOp;
import org.identityconnectors.framework.spi.operations.ResolveUsernameOp;
import org.identityconnectors.framework.spi.operations.SearchOp;
import org.identityconnectors.framework.spi.operations.TestOp;
import org.identityconnectors.framework.spi.operations.UpdateOp;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the class with the connector framework under the given display key and binds it to
 * ComputingConfiguration, which init casts its argument to.
 */
@ConnectorClass(
	displayNameKey = "computing.connector.display",
	configurationClass = ComputingConfiguration.class)
public class ComputingConnector extends RemctlConnector implements ResolveUsernameOp, CreateOp, DeleteOp,
                                    SearchOp<String>,
                                    TestOp, UpdateOp {

	/**
	 * Shared by every instance. Messages may carry {0}-style placeholders that are filled from the
	 * extra arguments, as in the calls that log a login or ids.
	 */
	protected static final Log logger = Log.getLog(ComputingConnector.class);

	public static final String OBJECTTYPE_LABO = "LABO";

	// definition of REMCTL commands
	// NIS
	static final String CMD_NIS_ADDUSER = "addnisuser";
	static final String CMD_NIS_DELUSER = "delnisuser";
	static final String CMD_NIS_ADDUSERGROUPS = "addnisusergroups";
	static final String CMD_NIS_CHANGEUSERPGROUP = "changenisuserpgroup";
	static final String CMD_NIS_DELUSERGROUPS = "delnisusergroups";
	static final String CMD_NIS_CHANGEUSERCOMMENT = "changenisusercomment";
	static final String CMD_NIS_GETUSER = "getnisuser";
	static final String CMD_NIS_GETUSERGROUPS = "getnisusergroups";
	/**
	 * Passed as the last argument of the NIS add-user command in create, so every account created
	 * here gets this login shell.
	 */
	static final String SHELL = "/usr/local/bin/bash";
	// KRB5
	static final String CMD_KRB_ADDUSER = "kadmin-logon create-standard-user";
	static final String CMD_KRB_MODUSER_EXPIRATION = "kadmin-logon modify-standard-user-expiration";
	static final String CMD_KRB_DELUSER = "kadmin-logon delete-standard-user";
	static final String CMD_KRB_GETUSER = "kadmin-logon get-standard-user";
	// AFS
	static final String CMD_AFS_ADDUSER = "logond create-afs-user";
	static final String CMD_AFS_DELUSER = "logond remove-afs-user";
	// PTS
	static final String CMD_PTS = "logond pts ";
	/**
	 * CMD_PTS ends with a space, so each concatenation yields one string such as "logond pts
	 * -createuser", with the sub-command after the space.
	 */
	static final String CMD_PTS_CREATEUSER = CMD_PTS + "-createuser";
	static final String CMD_PTS_ADDUSER = CMD_PTS + "-adduser";
	static final String CMD_PTS_REMOVEUSER = CMD_PTS + "-removeuser";
	static final String CMD_PTS_DELUSER = CMD_PTS + "-deleteuser";
	// COLOSS
	static final String CMD_LASTLOGIN = "coloss_last_logon_per_user";

	// steps used for rollback
	static final int CREATE_USER_STEP_LOCALCSV = 1 << 0;
	/**
	 * Each flag is a distinct bit, so create ORs in one flag per completed remote step and
	 * rollbackCreate tests each one with &; for example, after Kerberos and pts create have
	 * succeeded, step is 2|4 = 6.
	 */
	static final int CREATE_USER_STEP_KRB5 = 1 << 1;
	static final int CREATE_USER_STEP_PTSCREATE = 1 << 2;
	static final int CREATE_USER_STEP_PTSADD = 1 << 3;
	static final int CREATE_USER_STEP_AFS = 1 << 4;
	static final int CREATE_USER_STEP_NIS = 1 << 5;

	/**
	 * Keys looked up in OperationOptions.getOptions(); "force" lets delete skip the
	 * expired-account check, and "validate" makes getItems request every account attribute and is
	 * passed on to getConnectorObject.
	 */
	static final String OPTION_DELETE_FORCE = "force";
	static final String OPTION_GET_VALIDATE = "validate";

	/**
	 * Place holder for the {@link Configuration} passed into the init() method.
	 */
	private ComputingConfiguration m_configuration;
	/**
	 * One JDBC connection shared by all operations; the write methods switch auto-commit off for
	 * their transaction and always switch it back on in finally, so reads run in auto-commit mode.
	 */
	private Connection m_connection;
	/**
	 * Carries the Kerberos, pts and AFS commands, while NIS commands go through the inherited
	 * m_client instead.
	 */
	private RemctlClient m_remctlForAFS;
	/**
	 * Used only for the last-login lookup in getColossInfo and for the probe in test.
	 */
	private RemctlClient m_remctlForColoss;
	/**
	 * Holds the per-user EMAIL rows keyed by the same uid as the Oracle user id, read in getItems
	 * and written or deleted by create, delete and rollbackCreate.
	 */
	private CSVFileConnector m_csvConnector;


	/**
	 * Initializes the connector with the given configuration.
	 */
	@Override
	public void init(Configuration cfg) {
		// The superclass receives the same configuration first; the m_client used for NIS commands
		// is inherited and is not assigned in this method.
		super.init(cfg);
		m_configuration = (ComputingConfiguration) cfg;
		// decrypt password
		final String[] clearText = new String[1];
		// GuardedString exposes its clear text only through an accessor callback; the one-element
		// array lets the anonymous class hand the string back out, because a captured local
		// variable cannot be reassigned.
		GuardedString.Accessor accessor = new GuardedString.Accessor() {
			@Override
			public void access(char[] clearChars) {
				clearText[0] = new String(clearChars);
			}
		};
		GuardedString password = m_configuration.getUdbPassword();
		password.access(accessor);
		// create the Oracle connection
		try {
			// Loading the Oracle thin driver class makes it available to DriverManager; the
			// configured connection string is appended to the "jdbc:oracle:thin:@" prefix.
			Class.forName("oracle.jdbc.driver.OracleDriver");
			m_connection = DriverManager.getConnection("jdbc:oracle:thin:@" + m_configuration.getUdbConnString(),
			                                           m_configuration.getUdbUser(), clearText[0]);
			// Setting the session schema lets the unqualified table names used later (ACCOUNTS,
			// RELATIONS_AG, GROUPES, LABO) resolve without a schema prefix.
			Statement stmt = m_connection.createStatement();
			try {
				stmt.executeQuery("ALTER SESSION SET CURRENT_SCHEMA=\"BDUSER_ADM\"");
			} finally {
				stmt.close();
			}
		} catch(ClassNotFoundException e) {
			// A missing driver or a failed connection aborts init, so the connector never runs
			// without its database.
			throw new ConnectorException(e);
		} catch(SQLException e) {
			throw new ConnectorException(e);
		}

		// build remctl client to AFS
		m_remctlForAFS = buildRemctlClient(m_configuration.getRemctlKrbHost(),
		                                   m_configuration.getRemctlKrbPort(), m_configuration.getKrb5Conf(),
		                                   m_configuration.getKrb5KeyTab(), m_configuration.getKrb5Principal());
		// build remctl client to Coloss
		m_remctlForColoss = buildRemctlClient(m_configuration.getRemctlColossHost(),
		                                      m_configuration.getRemctlColossPort(),
		                                      m_configuration.getKrb5Conf(), m_configuration.getKrb5KeyTab(),
		                                      m_configuration.getKrb5Principal());
		// create the local csv connection
		m_csvConnector = new CSVFileConnector();
		// The CSV column named by Uid.NAME is used as the row uid, so CSV rows line up with the
		// Oracle user id that create writes into them; validate runs before the connector is
		// initialized.
		CSVFileConfiguration csvConfiguration = new CSVFileConfiguration();
		csvConfiguration.setCsvFile(new File(m_configuration.getLocalFile()));
		csvConfiguration.setHeaderUid(Uid.NAME);
		csvConfiguration.validate();
		m_csvConnector.init(csvConfiguration);
	}

	/**
	 * If init failed before the connection or the CSV connector existed, the NullPointerException
	 * is swallowed so that super.dispose still runs.
	 */
	public void dispose() {
		try {
			m_connection.close();
			m_csvConnector.dispose();
			m_remctlForAFS = null;
			m_remctlForColoss = null;
		} catch(NullPointerException e) {
			// connection object didn't exist
		} catch(SQLException e) {
			// couldn't close connection, but will dispose anyway
			// so, leave the exception untold.
		}
		super.dispose();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void test() {
		// Oracle connection test : try to get database metadas
		try {
			// Fetching the database metadata is a cheap round trip that proves the Oracle
			// connection is alive; any SQL error fails the test.
			logger.ok(m_connection.getMetaData().getDatabaseProductVersion());
		} catch(SQLException e) {
			logger.error(e.getMessage());
			throw new ConnectorException(e);
		}
		super.test();

		// remctl on AFS test
		RemctlResponse response = m_remctlForAFS.executeAllowAnyStatus("echo", "OK");
		if(response.getStatus() != 0) {
			logger.error(response.getStdErr());
			throw new ConnectorException(response.getStdErr());
		} else {
			logger.ok(response.getStdOut());
		}

		// remctl on COLOSS test
		response = m_remctlForColoss.executeAllowAnyStatus(CMD_LASTLOGIN, "UNKNOWN");
		if(response.getStatus() != 0) {
			logger.error(response.getStdErr());
			throw new ConnectorException(response.getStdErr());
		}

		// Local CSV test
		m_csvConnector.test();
		logger.info("SUCCESSFULLY TESTED COMPUTING CONNECTOR");

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Uid resolveUsername(ObjectClass objectClass, String username, OperationOptions options) {
		// Rejected before any lookup, so a null username never reaches the filter translator.
		if(username == null) {
			throw new InvalidCredentialException("Username can't be null.");
		}
		// Turns an equality filter on Name into the connector's string filter and uses only the
		// first translated string; get then throws UnknownUidException when nothing matches and
		// ConnectorException when more than one account matches.
		List<String> filters = createFilterTranslator(objectClass, options).translate(FilterBuilder.equalTo(new Name(
			username)));
		return get(objectClass, filters.get(0), options).getUid();
	}

	/**
	 * Wraps getItems with an exactly-one rule: zero matches raise UnknownUidException and two or
	 * more raise ConnectorException, so callers such as getByUid can read the single result
	 * without checking.
	 */
	private ConnectorObject get(ObjectClass objectClass, String filter, OperationOptions options)
	                                                                                             throws UnknownUidException,
	                                                                                             ConnectorException {
		List<ConnectorObject> items = getItems(objectClass, filter, options);
		if(items.isEmpty()) {
			throw new UnknownUidException();
		}
		if(items.size() > 1) {
			String msg = "More than 1 item found with filter: " + filter;
			logger.warn(msg);
			throw new ConnectorException(msg);
		}
		return items.get(0);
	}

	/**
	 * Delegates to ComputingObjectFactory, which also turns the resulting filter strings into SQL
	 * in getItems.
	 */
	public FilterTranslator<String> createFilterTranslator(ObjectClass oc, OperationOptions options) {
		return ComputingObjectFactory.createFilterTranslator(oc, options);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void executeQuery(ObjectClass objectClass, String query, ResultsHandler handler, OperationOptions options) {
		// getItems builds every match in memory before the handler is called; the handler's return
		// value is ignored, so a handler cannot stop the iteration early.
		for(ConnectorObject o : getItems(objectClass, query, options)) {
			handler.handle(o);
		}
	}

	/**
	 * Produces connector objects in three stages: choose a builder from the object class, load
	 * base objects from Oracle or from NIS output, then enrich each object from the other back
	 * ends according to attrsToGet. Enrichment failures over remctl, and the Oracle lookups for
	 * NIS-built objects, are only logged, so an object can come back without some attributes.
	 */
	protected List<ConnectorObject> getItems(ObjectClass oc, String where, OperationOptions options) {
		List<String> attrsToGet = new ArrayList<String>();
		// Explicitly requested names are copied; when none are given, only Uid and Name are listed
		// here, and for ACCOUNT the full list is added below.
		if(options.getAttributesToGet() != null) {
			for(String attr : options.getAttributesToGet()) {
				attrsToGet.add(attr);
			}
		} else {
			attrsToGet.add(Uid.NAME);
			attrsToGet.add(Name.NAME);
		}
		// True only when the option is present and holds Boolean true; for ACCOUNT it also forces
		// the full attribute list even when the caller named specific attributes.
		Boolean validate =
		                   options.getOptions().containsKey(OPTION_GET_VALIDATE) &&
		                                   (Boolean) options.getOptions().get(OPTION_GET_VALIDATE);

		for(String opt : options.getOptions().keySet()) {
			logger.ok("-->option:" + opt);
		}

		List<ConnectorObject> selectedItems = new ArrayList<ConnectorObject>();
		List<ComputingObject> selectedObjects = new ArrayList<ComputingObject>();
		// Collects every CSV row in one pass; rows are matched to objects by uid later, and the
		// list stays empty unless EMAIL is requested.
		LocalList<ConnectorObject> handler = new LocalList<ConnectorObject>();

		ComputingObjectBuilder builder;
		if(oc.equals(ObjectClass.ACCOUNT)) {
			// A null attribute list or the validate option expands the request to every account
			// attribute, which triggers the Oracle, NIS-group, CSV, AFS, Kerberos and Coloss
			// lookups below.
			if(options.getAttributesToGet() == null || validate) {
				// include all attributes
				attrsToGet.add("NOM");
				attrsToGet.add("PRENOM");
				attrsToGet.add(PredefinedAttributes.GROUPS_NAME);
				attrsToGet.add("EMAIL"); // local CSV file
				attrsToGet.add("NOMCOURT");
				attrsToGet.add(OperationalAttributes.PASSWORD_EXPIRATION_DATE_NAME);
				attrsToGet.add("EXPIRATIONDATE");
				attrsToGet.add(PredefinedAttributes.LAST_LOGIN_DATE_NAME); // Coloss
				attrsToGet.add("HOMEPATH");
				attrsToGet.add("HOMEQUOTA");
			}
			builder = new ComputingUserBuilder();
			// Read local CSV file
			if(attrsToGet.contains("EMAIL")) {
				// A null query returns every CSV row, which is why matching by uid happens per
				// object afterwards rather than in the search.
				m_csvConnector.executeQuery(oc, null, handler, new OperationOptionsBuilder().build());
			}
		} else if(oc.equals(ObjectClass.GROUP)) {
			// Groups get no CSV read and, unless requested, no extra enrichment.
			builder = new ComputingGroupBuilder();
		} else {
			// Any class other than ACCOUNT or GROUP is built with the LABO builder.
			builder = new ComputingLaboBuilder();
		}

		// Read Account/Group/Labo from UDB or NIS depending on builder type
		if(builder instanceof UDBBuilder) {
			// execute SQL request in oracle BDD
			String query = ComputingObjectFactory.createQuery(oc, where);
			// Builders that implement UDBBuilder read from Oracle: the factory turns the filter
			// string into SQL, each row becomes one object named by the builder's id and name
			// columns, and the object then copies its remaining columns from the same row.
			Statement stmt = null;
			try {
				stmt = m_connection.createStatement();
				ResultSet rs = stmt.executeQuery(query);
				while(rs.next()) {
					// create Oracle object (user, group or labo)
					String uid = rs.getObject(((UDBBuilder) builder).getIdField()).toString();
					String name = rs.getString(((UDBBuilder) builder).getNameField());
					ComputingObject object = builder.build(uid, name);
					// add attributes from Oracle resultset
					((UDB) object).addAttributes(rs);
					// add object to list of selected objects
					selectedObjects.add(object);
				}
				rs.close();
			} catch(SQLException e) {
				logger.warn(e.getMessage());
				// Any SQL error here aborts the whole read, unlike the per-object lookups below,
				// which only log.
				throw new ConnectorException(e);
			} finally {
				if(stmt != null) {
					try {
						stmt.close();
					} catch(SQLException e) {
						logger.info("Could not close statement: " + e.getMessage());
					}
				}
			}

		} else if(builder instanceof NISpasswdBuilder) {
			// The NIS branch reads "attr=value" filters. For example, "__NAME__=jdoe" runs
			// getnisuser with jdoe and keeps every parsed line; a value containing ".*", or a
			// filter on any other attribute, fetches all entries and keeps those whose attribute
			// fully matches the value as a regex. A null filter also fetches all entries.
			List<String> cmd = new ArrayList<String>();
			String attr = null;
			String value = null;
			Pattern pattern = null;
			if(where == null) {
				cmd.add(CMD_NIS_GETUSER);
			} else {
				attr = where.split("=")[0];
				value = where.split("=")[1];
				// test if pattern or not
				if(attr.equals(Name.NAME) && !value.contains(".*")) {
					// Get only one entry
					cmd.add(CMD_NIS_GETUSER);
					cmd.add(value);

				} else {
					// Get ALL entries and filter locally
					cmd.add(CMD_NIS_GETUSER);
					pattern = Pattern.compile(value);
				}
			}

			logger.ok("executing REMCTL: " + Arrays.toString(cmd.toArray()));
			// executeAllowAnyStatus does not throw on a non-zero exit status; stdout is parsed
			// anyway, and empty output simply yields no objects.
			RemctlResponse response = m_client.executeAllowAnyStatus(cmd.toArray(new String[cmd.size()]));
			Scanner scanner = new Scanner(response.getStdOut());
			while(scanner.hasNextLine()) {
				String line = scanner.nextLine();
				try {
					// Each stdout line is parsed on its own; lines the builder rejects with
					// UnknownUidException are skipped instead of failing the read.
					ComputingObject object = ((NISpasswdBuilder) builder).build(line);
					if(pattern != null) {
						// Pattern.matches requires the whole attribute value to match, so "jd.*"
						// keeps "jdoe" but not "xjdoe".
						Matcher found = pattern.matcher((String) object.getAttribute(attr));
						if(found.matches()) {
							selectedObjects.add(object);
						}
					} else {
						selectedObjects.add(object);
					}
				} catch(UnknownUidException uue) {
					// line does not describe a user: skip it
				}
			}
			scanner.close();
		}

		// for each object, if UDB attributes are requested, get them from UDB
		for(ComputingObject co : selectedObjects) {
			// need other attributes for account?
			if(co instanceof UDB && !(builder instanceof UDBBuilder) &&
			   (attrsToGet.contains("NOM") || attrsToGet.contains("PRENOM") || attrsToGet.contains("NOMCOURT") || attrsToGet.contains("EMAIL"))) {
				// Runs only for UDB objects that came from NIS and only when an Oracle-held
				// attribute was requested. The filter is "ACCOUNTS.USER_ID = " plus the uid, for
				// example "ACCOUNTS.USER_ID = 42". Only the first row is used, and SQL errors are
				// logged so the object is still returned.
				String filterUid = "ACCOUNTS.USER_ID = " + co.getUid().toString();
				String query = ComputingObjectFactory.createQuery(oc, filterUid);
				Statement stmt = null;
				try {
					stmt = m_connection.createStatement();
					ResultSet rs = stmt.executeQuery(query);
					// read only first result
					if(rs.next()) {
						// add attributes from Oracle resultset
						((UDB) co).addAttributes(rs);
					}
					rs.close();
				} catch(SQLException e) {
					logger.warn("Could not read ACCOUNT in database: " + e.getMessage());
				} finally {
					if(stmt != null) {
						try {
							stmt.close();
						} catch(SQLException e) {
							logger.info("Could not close statement: " + e.getMessage());
						}
					}
				}
			}
			// get NIS User groups if requested
			if(attrsToGet.contains(PredefinedAttributes.GROUPS_NAME)) {
				try {
					// Group names come from NIS via getNisGroups; a remctl failure is logged and
					// the object simply lacks the groups attribute.
					co.addAttributes(getNisGroups(co.getUid().toString(), co.getName()));
				} catch(RemctlException re) {
					logger.warn("Could not get NIS user groups:" + re.getMessage());
				}
			}

			// get local CSV attributes
			if(co instanceof CSV) {
				// Linear scan over the collected CSV rows comparing uid strings; every matching
				// row's attributes are added to the object.
				for(ConnectorObject csvObj : handler) {
					if(csvObj.getUid().getUidValue().equals(co.getUid().toString())) {
						co.addAttributes(csvObj);
					}
				}
			}
			// get AFS home path/quota/used if requested
			if(co instanceof AFS &&
			   (attrsToGet.contains("HOMEPATH") || attrsToGet.contains("HOMEQUOTA") || attrsToGet.contains("HOMEUSED"))) {
				try {
					// AFS home details are looked up by login name; the uid argument is passed but
					// the command uses only the login.
					co.addAttributes(getAfsHome(co.getUid().toString(), co.getName()));
				} catch(RemctlException re) {
					logger.warn("Could not get AFS Home:" + re.getMessage());
				}
			}
			// get kerberos principal expiration date if requested
			if(co instanceof KerberosPrincipal &&
			   (attrsToGet.contains("EXPIRATIONDATE") || attrsToGet.contains(OperationalAttributes.PASSWORD_EXPIRATION_DATE_NAME))) {
				try {
					// Both expiration attributes come from a single Kerberos lookup, so requesting
					// either one fills whichever of the two parse.
					co.addAttributes(getKrbPrincipal(co.getUid().toString(), co.getName()));
				} catch(RemctlException re) {
					logger.warn("Could not get KRB user:" + re.getMessage());
				}
			}
			// get last login if requested
			if(attrsToGet.contains(PredefinedAttributes.LAST_LOGIN_DATE_NAME)) {
				try {
					// Coloss is queried by login name only; a missing or unparsable answer is
					// logged and leaves the attribute out.
					co.addAttributes(getColossInfo(co.getName()));
				} catch(RemctlException re) {
					logger.warn("Could not get LAST LOGIN:" + re.getMessage());
				}
			}
		}

		// convert ComputingObjects to ConnectorObjects
		for(ComputingObject co : selectedObjects) {
			// Conversion happens only after every enrichment step, passing the validate flag to
			// each object.
			selectedItems.add(co.getConnectorObject(validate));
		}

		return selectedItems;
	}

	/**
	 * Parses the output of "logond examine <login>" on the AFS host, whatever its exit status.
	 * Only lines between one starting "Examen FS HOME" and one starting "Examen BACKUP HOME" are
	 * read. The second space-separated token of a "File" line is the path, and the fifth token of
	 * the quota and used-blocks lines is the number.
	 */
	private Collection<Attribute> getAfsHome(String uid, String login) throws RemctlException {
		List<String> cmd = new ArrayList<String>();
		cmd.add("logond");
		cmd.add("examine");
		cmd.add(login);
		logger.ok("executing REMCTL: " + Arrays.toString(cmd.toArray()));
		RemctlResponse response = m_remctlForAFS.executeAllowAnyStatus(cmd.toArray(new String[cmd.size()]));

		boolean weAreParsingHome = false;
		Set<Attribute> attrs = new HashSet<Attribute>();
		// Zero means no quota line has been seen yet; HOMEUSED is computed only after a non-zero
		// quota was read, which also avoids dividing by zero.
		Long quota = 0L;
		for(String line : response.getStdOut().split("\n")) {
			if(line.startsWith("Examen FS HOME")) {
				weAreParsingHome = true;
			} else if(line.startsWith("Examen BACKUP HOME")) {
				weAreParsingHome = false;
			}
			if(weAreParsingHome) {
				if(line.startsWith("File")) {
					attrs.add(AttributeBuilder.build("HOMEPATH", line.split(" ")[1]));
				} else if(line.startsWith("Current disk quota")) {
					quota = Long.parseLong(line.split(" ")[4]);
					attrs.add(AttributeBuilder.build("HOMEQUOTA", quota));
				} else if(line.startsWith("Current blocks used") && quota != 0) {
					// used space as a percentage of the quota
					long used = Long.parseLong(line.split(" ")[4]);
					// The percentage uses long integer division before the int cast, so 2500
					// blocks used of a 10000 quota gives 2500*100/10000 = 25, and 2599 also gives
					// 25.
					attrs.add(AttributeBuilder.build("HOMEUSED", (int) (used * 100 / quota)));
				}
			}
		}

		return attrs;
	}

	/**
	 * Reads getnisusergroups output shaped like "gid:name,gid:name", with newlines removed first.
	 * For "12:alpha,34:beta" it keeps each name whose gid ComputingGroup.isValidGid accepts, plus
	 * "expuser" whatever its gid. It returns an empty set when nothing is kept, and execute throws
	 * when the command fails.
	 */
	private Collection<Attribute> getNisGroups(String uid, String login) throws RemctlException {
		// get NIS groups for this principal
		List<String> cmd = new ArrayList<String>();
		cmd.add(CMD_NIS_GETUSERGROUPS);
		cmd.add(login);
		logger.ok("executing REMCTL: " + Arrays.toString(cmd.toArray()));
		RemctlResponse response = m_client.execute(cmd.toArray(new String[cmd.size()]));
		Collection<String> groups = new ArrayList<String>();
		for(String group : response.getStdOut().replaceAll("[\n\r]", "").split(",")) {
			String gid = group.split(":")[0];
			String grp = group.split(":")[1];
			if(ComputingGroup.isValidGid(Long.parseLong(gid)) || "expuser".equals(grp)) {
				groups.add(grp);
			}
		}
		Set<Attribute> attrs = new HashSet<Attribute>();
		if(!groups.isEmpty()) {
			attrs.add(AttributeBuilder.build(PredefinedAttributes.GROUPS_NAME, groups));
		}
		return attrs;
	}

	/**
	 * Fetches the Kerberos principal as JSON. A non-zero status turns the stderr JSON's "message"
	 * into a RemctlException; otherwise extra.detail supplies password-expires and
	 * principal-expires. Both dates are parsed with the pattern "yyyy-MM-dd HH:mm:ss Z", and a
	 * value that fails to parse is logged and left out instead of failing the whole lookup.
	 */
	private Collection<Attribute> getKrbPrincipal(String uid, String login) throws RemctlException {
		// get Kerberos user info for this principal
		List<String> cmdGetKrb5User = buildRemctlCmd(CMD_KRB_GETUSER);
		cmdGetKrb5User.add(login);
		logger.ok("executing REMCTL: " + Arrays.toString(cmdGetKrb5User.toArray()));
		RemctlResponse resp =
		                      m_remctlForAFS.executeAllowAnyStatus(cmdGetKrb5User.toArray(new String[cmdGetKrb5User.size()]));
		if(resp.getStatus() != 0) {
			JSONObject respJSON = new JSONObject(resp.getStdErr());
			throw new RemctlException(respJSON.getString("message"));
		}
		JSONObject respJSON = new JSONObject(resp.getStdOut());
		JSONObject krbUser = respJSON.getJSONObject("extra").getJSONObject("detail");
		Set<Attribute> attrs = new HashSet<Attribute>();
		// format password-expires
		try {
			attrs.add(AttributeBuilder.build(OperationalAttributes.PASSWORD_EXPIRATION_DATE_NAME,
			                                 ComputingUser.formatDate(krbUser.getString("password-expires"),
			                                                          "yyyy-MM-dd HH:mm:ss Z")));
		} catch(ParseException e) {
			logger.warn("Could not parse password-expires:" + krbUser.getString("password-expires"));
		}
		// format principal-expires
		try {
			// if never, keep value
			String expires = null;
			// "never", in any case, is kept verbatim because it is not a date and would fail to
			// parse.
			if("never".equalsIgnoreCase(krbUser.getString("principal-expires"))) {
				expires = krbUser.getString("principal-expires");
			} else {
				expires = ComputingUser.formatDate(krbUser.getString("principal-expires"), "yyyy-MM-dd HH:mm:ss Z");
			}
			attrs.add(AttributeBuilder.build("EXPIRATIONDATE", expires));
		} catch(ParseException e) {
			logger.warn("Could not parse principal-expires:" + krbUser.getString("principal-expires"));
		}
		return attrs;
	}

	/**
	 * Reads the last login from Coloss JSON at facets.terms.terms. One entry yields its "max"
	 * value read as epoch milliseconds and formatted as a date; zero entries yield "never";
	 * several entries are logged and yield no attribute. A non-zero exit status is raised as a
	 * RemctlException carrying the status.
	 */
	private Set<Attribute> getColossInfo(String login) throws RemctlException {
		// get last login for this principal
		List<String> cmdGetLastLogin = buildRemctlCmd(CMD_LASTLOGIN);
		cmdGetLastLogin.add(login);
		logger.ok("executing REMCTL: " + Arrays.toString(cmdGetLastLogin.toArray()));
		RemctlResponse resp =
		                      m_remctlForColoss.executeAllowAnyStatus(cmdGetLastLogin.toArray(new String[cmdGetLastLogin.size()]));

		if(resp.getStatus() != 0) {
			new JSONObject(resp.getStdErr());
			throw new RemctlException("getLastLogin return value is " + resp.getStatus());
		}

		Set<Attribute> attrs = new HashSet<Attribute>();
		JSONObject respJSON = new JSONObject(resp.getStdOut());
		try {
			JSONArray accounts = respJSON.getJSONObject("facets").getJSONObject("terms").getJSONArray("terms");
			if(accounts.length() > 1) {
				logger.error("getLastLogin returned several entries for login {0}", login);
			} else if(accounts.length() == 1) {
				Long max = accounts.getJSONObject(0).getLong("max");
				attrs.add(AttributeBuilder.build(PredefinedAttributes.LAST_LOGIN_DATE_NAME,
				                                 ComputingUser.formatDate(new Date(max.longValue()))));
			} else {
				// 0 records : user never logged
				attrs.add(AttributeBuilder.build(PredefinedAttributes.LAST_LOGIN_DATE_NAME, "never"));
			}
		} catch(JSONException je) {
			try {
				// When the expected path is absent, the response's own "error" field is logged if
				// it exists; otherwise the parse message is logged with its braces quoted so they
				// print literally instead of being read as placeholders.
				logger.warn(respJSON.getString("error"));
			} catch(JSONException je2) {
				logger.warn("Error when parsing coloss output: {0}",
				            je.getMessage().replace("{", "'{'").replace("}", "'}'"));
			}
		}

		return attrs;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Uid create(ObjectClass oclass, Set<Attribute> attrs, OperationOptions options) {
		// Only ACCOUNT can be created; groups and LABO objects are read-only through this
		// connector.
		if(!oclass.is(ObjectClass.ACCOUNT_NAME)) {
			throw new UnsupportedOperationException("ObjectClass: '" + oclass.getObjectClassValue() +
			                                        "' is not supported by create.");
		}
		Statement stmt = null;
		String query = null;
		ResultSet rs = null;

		String firstName = null;
		String lastName = null;
		String login = null;
		String labo_code = null;
		String labo_id = null;
		UserGroups groups = null;
		String accountID = null;
		String userID = null;
		ExpirationDate expiration = null;

		String email = null;

		// Accumulates CREATE_USER_STEP_* bits as remote steps succeed, so rollbackCreate undoes
		// exactly those steps; it stays 0 if the failure happens before any remote call.
		int step = 0; // for rollbacks

		try {
			// loop on Attributes passed to build Oracle request
			Iterator<Attribute> i = attrs.iterator();
			logger.ok("--- ATTRIBUTES ---");
			// Only the first value of each recognised attribute is used. An unparsable
			// EXPIRATIONDATE is logged and ignored, so the account is created with no expiration
			// instead of failing.
			while(i.hasNext()) {
				Attribute a = i.next();
				logger.ok(a.getName() + ": " + a.getValue());
				if(a instanceof Name) {
					login = ((Name) a).getNameValue();
				} else if("NOMCOURT".equals(a.getName())) {
					labo_code = (String) a.getValue().get(0);
				} else if(PredefinedAttributes.GROUPS_NAME.equals(a.getName())) {
					groups = new UserGroups(a.getValue());
				} else if("PRENOM".equals(a.getName())) {
					firstName = (String) a.getValue().get(0);
				} else if("NOM".equals(a.getName())) {
					lastName = (String) a.getValue().get(0);
				} else if("EMAIL".equals(a.getName())) {
					email = (String) a.getValue().get(0);
				} else if("EXPIRATIONDATE".equals(a.getName())) {
					try {
						expiration = new ExpirationDate((String) a.getValue().get(0));
					} catch(ParseException e) {
						logger.warn("Could not parse date: " + a.getValue().get(0));
					}
				}
			}

			// check that mandatory attributes are present :
			if(labo_code == null) {
				// NOMCOURT, groups, Name, PRENOM and NOM are checked before anything is written,
				// so a missing one fails with nothing to roll back; EMAIL and EXPIRATIONDATE are
				// optional.
				throw new ConnectorException("NOMCOURT is missing");
			}
			if(groups == null) {
				throw new ConnectorException(PredefinedAttributes.GROUPS_NAME + " is missing");
			}
			if(login == null) {
				throw new ConnectorException(Name.NAME + " is missing");
			}
			if(firstName == null) {
				throw new ConnectorException("PRENOM is missing");
			}
			if(lastName == null) {
				throw new ConnectorException("NOM is missing");
			}

			// This statement serves all of create's single queries; the per-group inserts below
			// use their own statements because this one's result set is still open while they run.
			stmt = m_connection.createStatement();

			// find labo_id
			labo_id = getLaboIdFromCode(labo_code);

			// can we create the user ?
			// look if there is already a mailuser with this name
			query = "select account_id from RELATIONS_AG ";
			// Looks for an existing ACCOUNTS row with this LOGIN that is linked to the 'mailuser'
			// group. If one exists, its account is reused and updated below instead of inserting a
			// new one; this read runs before auto-commit is switched off.
			query +=
			         " where account_id = (select ACCOUNT_ID from ACCOUNTS where LOGIN = '" + escapeSql(login) + "') ";
			query +=
			         " and groupe_id = (select GROUPE_ID from GROUPES where GROUPE = 'mailuser')";
			logger.ok("executing: " + query);
			rs = stmt.executeQuery(query);
			if(rs.next()) {
				accountID = rs.getString(1);
			}
			rs.close();

			// START TRANSACTION for oracle requests
			m_connection.setAutoCommit(false);

			// CREATE ACCOUNT
			if(accountID != null) {
				// login (account) exists : do not create but update to replace mailuser account
				// get user id
				query = "SELECT seq_user_id.nextval FROM dual";
				// The reused account keeps its account_id but receives a fresh user_id drawn from
				// seq_user_id, which then serves as the NIS, pts and CSV uid.
				rs = stmt.executeQuery(query);
				rs.next();
				userID = rs.getString(1);
				rs.close();

				// Builds the UPDATE from the caller's attributes, for example "UPDATE ACCOUNTS SET
				// NOM = 'Doe',  user_id = 42,  labo_id = 7 WHERE LOGIN = 'jdoe' ". The fixed
				// user_id and labo_id come last, so every attribute fragment can end with ", ".
				String whereClause = " WHERE ";
				query = "UPDATE ACCOUNTS SET ";
				// loop on Attributes passed by caller
				i = attrs.iterator();
				while(i.hasNext()) {
					Attribute a = i.next();
					if(a instanceof Name) {
						whereClause += "LOGIN = '" + escapeSql((String) a.getValue().get(0)) + "' ";
					} else if("NOM".equals(a.getName()) || "PRENOM".equals(a.getName()) ||
					          "EMAIL".equals(a.getName())) {
						query += " " + a.getName() + " = '" + ((String) a.getValue().get(0)).replaceAll("'", "''") +
						         "', ";
					} else if("EXPIRATIONDATE".equals(a.getName()) && expiration != null) {
						query += " " + a.getName() + " = " + expiration.formatOracle() + ", ";
					}
				}
				query += " user_id = " + userID + ", ";
				query += " labo_id = " + labo_id;
				query += whereClause;

				logger.ok("executing: " + query);
				stmt.execute(query);
				logger.ok("UDB user with account_id={0} updated with user_id={1} ", accountID, userID);

				// delete old groups
				query = "DELETE FROM RELATIONS_AG where ACCOUNT_ID = " + accountID;
				// Every existing group link for the reused account, including the mailuser one, is
				// removed so that only the requested groups are linked below.
				logger.ok("executing: " + query);
				stmt.execute(query);
			} else {
				// login (account) does not exist : insert new account
				query = "INSERT INTO ACCOUNTS";
				// fields and values grow in parallel, one entry per recognised attribute. The
				// fixed columns come last: flag_supp 0 and both ids from their sequences.
				String fields = " (";
				String values = " VALUES (";

				// loop on Attributes passed by caller
				i = attrs.iterator();
				while(i.hasNext()) {
					Attribute a = i.next();
					if(a instanceof Name) {
						fields += "LOGIN, ";
						values += "'" + escapeSql((String) a.getValue().get(0)) + "', ";
					} else if("NOM".equals(a.getName()) || "PRENOM".equals(a.getName()) ||
					          "EMAIL".equals(a.getName())) {
						fields += a.getName() + ", ";
						values += "'" + ((String) a.getValue().get(0)).replaceAll("'", "''") + "', ";
					} else if("EXPIRATIONDATE".equals(a.getName()) && expiration != null) {
						fields += a.getName() + ", ";
						values += expiration.formatOracle() + ", ";
					}
				}
				fields += "flag_supp, account_id, user_id, labo_id) ";
				values += "0, seq_accounts.nextval, seq_user_id.nextval, " + labo_id + ") ";

				// insert new user in UDB
				query += fields + values;
				logger.ok("executing: " + query);
				// Passing the column names asks the driver to return those generated values;
				// getGeneratedKeys then yields account_id at index 1 and user_id at index 2, in
				// the order requested.
				stmt.executeUpdate(query, new String[] { "account_id", "user_id" });

				// get account_id and user_id generated
				rs = stmt.getGeneratedKeys();
				rs.next();
				accountID = rs.getString(1);
				userID = rs.getString(2);
				rs.close();
				logger.ok("UDB user created with account_id={0}, user_id={1} ", accountID, userID);
			}

			// get back group ids (for NIS)
			query = "where groupe in (";
			// Each group adds ",'name'", and replaceFirst drops the leading comma, so groups a and
			// b give "where groupe in ('a','b')". An empty group collection would leave "in ()",
			// which fails in SQL and sends create to its rollback.
			for(Object g : groups.getAllGroups()) {
				query += ",'" + escapeSql(g.toString()) + "'";
			}
			query = query.replaceFirst(",", "");
			query += ")";
			query = "select groupe_id, groupe from groupes " + query;
			logger.ok("executing: " + query);
			rs = stmt.executeQuery(query);

			// add groups to oracle DB
			while(rs.next()) {
				// One link row per group found in GROUPES, with isusermaingroup 1 only for the
				// main group. Requested names absent from GROUPES get no link and raise no error
				// at this point.
				Statement stmt_g = m_connection.createStatement();
				String insert_g = "insert into relations_ag (groupe_id, account_id, isusermaingroup)";
				insert_g +=
				            " values (" + rs.getString(1) + "," + accountID + "," +
				                    (groups.getMainGroup().equals(rs.getString(2)) ? "1" : "0") + ")";
				logger.ok("executing: " + insert_g);
				stmt_g.executeUpdate(insert_g);
				stmt_g.close();
			}
			rs.close();

			// create NIS request
			List<String> cmdAddNisUser = buildRemctlCmdWithConfOptions(CMD_NIS_ADDUSER);
			cmdAddNisUser.add(login);
			cmdAddNisUser.add(userID);
			cmdAddNisUser.add(groups.getMainGroup());
			cmdAddNisUser.add(Normalizer.normalize(firstName, Normalizer.Form.NFD).replaceAll("\\p{M}", "").replace(" ",
			                                                                                                       "_"));
			cmdAddNisUser.add(Normalizer.normalize(lastName, Normalizer.Form.NFD).replaceAll("\\p{M}", "").replace(" ",
			                                                                                                       "_"));
			cmdAddNisUser.add(ComputingConnector.SHELL);
			List<String> cmdAddNisUserGroups = null;
			// The secondary-group command is built only when there are secondary groups; otherwise
			// it stays null and is skipped at execution.
			if(!groups.getSecGroups().isEmpty()) {
				cmdAddNisUserGroups = buildRemctlCmdWithConfOptions(CMD_NIS_ADDUSERGROUPS);
				cmdAddNisUserGroups.add(login);
				for(String g : groups.getSecGroups()) {
					cmdAddNisUserGroups.add(g);
				}
			}

			// create Krb5 request
			List<String> cmdAddKrb5User = buildRemctlCmd(CMD_KRB_ADDUSER);
			// The Kerberos expiration option is added only when EXPIRATIONDATE parsed, so an
			// unparsable date creates a principal without one.
			if(expiration != null) {
				cmdAddKrb5User.add("--expiration-date=" + expiration.formatKrb());
			}
			cmdAddKrb5User.add(login);

			// create AFS request
			List<String> cmdAddAfsUser = buildRemctlCmd(CMD_AFS_ADDUSER);
			// AFS creation receives the login, the Oracle user id and the main group, then one
			// "-g" pair for each secondary group.
			cmdAddAfsUser.add("-u");
			cmdAddAfsUser.add(login);
			cmdAddAfsUser.add("-i");
			cmdAddAfsUser.add(userID);
			cmdAddAfsUser.add("-g");
			cmdAddAfsUser.add(groups.getMainGroup());
			for(String g : groups.getSecGroups()) {
				cmdAddAfsUser.add("-g");
				cmdAddAfsUser.add(g);
			}

			// create pts create request
			List<String> cmdPtsCreateUser = buildRemctlCmd(CMD_PTS_CREATEUSER);
			// The pts user is created with the Oracle user id, so AFS and Oracle share the same
			// numeric identity.
			cmdPtsCreateUser.add("-user");
			cmdPtsCreateUser.add(login);
			cmdPtsCreateUser.add("-uid");
			cmdPtsCreateUser.add(userID);

			// create pts add request
			List<String> cmdPtsAddUser = buildRemctlCmd(CMD_PTS_ADDUSER);
			// pts membership lists every group, the main one included, each behind its own
			// "-group" flag.
			cmdPtsAddUser.add("-user");
			cmdPtsAddUser.add(login);
			for(String g : groups.getAllGroups()) {
				cmdPtsAddUser.add("-group");
				cmdPtsAddUser.add(g);
			}

			// create local csv request in CSV file if mail is defined
			if(email != null) {
				// The CSV flag is set before the create call, so a failure inside that call is
				// also rolled back; rollbackCreate tolerates a missing row.
				step |= CREATE_USER_STEP_LOCALCSV;
				Set<Attribute> createAttributes = new HashSet<Attribute>();
				createAttributes.add(new Uid(userID));
				createAttributes.add(new Name(login));
				createAttributes.add(AttributeBuilder.build("EMAIL", email));
				m_csvConnector.create(ObjectClass.ACCOUNT, createAttributes, options);
			}

			// execute Krb5 request
			logger.ok("executing REMCTL: " + Arrays.toString(cmdAddKrb5User.toArray()));
			// Remote steps run in a fixed order (Kerberos, pts create, pts add, AFS, NIS, NIS
			// groups) and each flag is set only after its command returns. With EMAIL set, a
			// failure during the AFS command leaves step = 1|2|4|8 = 15, so the CSV row, the pts
			// membership, the pts user and the Kerberos principal are undone.
			m_remctlForAFS.execute(cmdAddKrb5User.toArray(new String[cmdAddKrb5User.size()]));
			step |= CREATE_USER_STEP_KRB5;

			// execute pts create request
			logger.ok("executing REMCTL: " + Arrays.toString(cmdPtsCreateUser.toArray()));
			m_remctlForAFS.execute(cmdPtsCreateUser.toArray(new String[cmdPtsCreateUser.size()]));
			step |= CREATE_USER_STEP_PTSCREATE;

			// execute pts add request
			logger.ok("executing REMCTL: " + Arrays.toString(cmdPtsAddUser.toArray()));
			m_remctlForAFS.execute(cmdPtsAddUser.toArray(new String[cmdPtsAddUser.size()]));
			step |= CREATE_USER_STEP_PTSADD;

			// execute AFS request
			logger.ok("executing REMCTL: " + Arrays.toString(cmdAddAfsUser.toArray()));
			m_remctlForAFS.execute(cmdAddAfsUser.toArray(new String[cmdAddAfsUser.size()]));
			step |= CREATE_USER_STEP_AFS;

			// execute NIS request
			logger.ok("executing REMCTL: " + Arrays.toString(cmdAddNisUser.toArray()));
			m_client.execute(cmdAddNisUser.toArray(new String[cmdAddNisUser.size()]));
			step |= CREATE_USER_STEP_NIS;

			// execute addusergroups if needed
			if(cmdAddNisUserGroups != null) {
				logger.ok("executing REMCTL: " + Arrays.toString(cmdAddNisUserGroups.toArray()));
				m_client.execute(cmdAddNisUserGroups.toArray(new String[cmdAddNisUserGroups.size()]));
			}

			// FINALLY COMMIT ORACLE TRANSACTION
			m_connection.commit();
			// Reached only after the commit, which runs after every remote command has succeeded,
			// so Oracle never keeps an account whose remote creation failed.
			logger.info("SUCCESSFULLY CREATED ACCOUNT " + login);
		} catch(Exception e) {
			// log error and rollback
			logger.warn("LOGIN=" + login + ", " + String.valueOf(e.getMessage()).replace("{", "'{'").replace("}", "'}'"));
			// Remote undo runs first and also for validation errors, when step is 0 and it only
			// logs; userID may still be null if the failure came before it was assigned.
			rollbackCreate(step, login, userID, groups);
			// rollback Oracle transaction
			try {
				// Oracle is rolled back only when the transaction was actually started; failures
				// during validation or the earlier reads have no open transaction.
				if(!m_connection.getAutoCommit()) {
					m_connection.rollback();
				}
			} catch(SQLException e1) {
				logger.warn("Could not rollback: " + e1.getMessage());
			}
			throw new ConnectorException(e);
		} finally {
			// close statement and set autocommit on and set back initial values
			if(stmt != null) {
				try {
					stmt.close();
				} catch(SQLException e) {
					logger.info("Could not close statement: " + e.getMessage());
				}
			}
			try {
				// Auto-commit is restored on every path so later reads on the shared connection do
				// not stay inside an open transaction.
				m_connection.setAutoCommit(true);
			} catch(SQLException e) {
				logger.info("Could not set autocommit: " + e.getMessage());
			}
		}
		// The returned Uid is the Oracle user id, which is also the pts uid and the CSV row uid.
		return new Uid(userID);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Uid update(ObjectClass oclass, Uid uid, Set<Attribute> attrs, OperationOptions options) {
		// Only ACCOUNT can be updated.
		if(!oclass.is(ObjectClass.ACCOUNT_NAME)) {
			throw new UnsupportedOperationException("ObjectClass: '" + oclass.getObjectClassValue() +
			                                        "' is not supported by update.");
		}

		// The current account is fetched with names and groups; the helpers also read ACCOUNT_ID
		// from this object, and getByUid throws UnknownUidException when the uid is unknown.
		OperationOptions attrsToGet =
		                              new OperationOptionsBuilder().setAttributesToGet(new String[] { Uid.NAME,
		                                      "NOM", "PRENOM", PredefinedAttributes.GROUPS_NAME }).build();
		ConnectorObject account = getByUid(uid, attrsToGet);

		String labo_code = null;
		UserGroups groups = null;
		Boolean expires = null;
		// loop on Attributes passed to build Oracle request
		Iterator<Attribute> i = attrs.iterator();
		logger.ok("--- ATTRIBUTES ---");
		// Only NOMCOURT, groups and EXPIRED are picked out here; the other attributes are handled
		// inside chgtOther or chgtLaboGroups.
		while(i.hasNext()) {
			Attribute a = i.next();
			logger.ok(a.getName() + ": " + a.getValue());
			if("NOMCOURT".equals(a.getName())) {
				labo_code = (String) a.getValue().get(0);
			} else if(PredefinedAttributes.GROUPS_NAME.equals(a.getName())) {
				groups = new UserGroups(a.getValue());
			} else if("EXPIRED".equals(a.getName())) {
				expires = (Boolean) a.getValue().get(0);
			}
		}

		try {
			// Exactly one branch runs, in priority order: EXPIRED, then groups, then the rest. So
			// NOM sent together with EXPIRED or with groups is ignored, and NOMCOURT sent without
			// groups reaches chgtOther, which does not handle it.
			if(expires != null) {
				return expires(account, expires);
			} else if(groups != null) {
				// chgtLaboGroups returns uid
				return chgtLaboGroups(account, labo_code, groups, attrs);
			} else {
				// chgtOther returns uid
				return chgtOther(account, attrs);
			}
		} catch(Exception e) {
			// Every failure from the three helpers is logged with its braces quoted, the Oracle
			// transaction is rolled back if one was started, and the error is rethrown as
			// ConnectorException.
			logger.warn("LOGIN=" + account.getName().getNameValue() + ", " +
			            String.valueOf(e.getMessage()).replace("{", "'{'").replace("}", "'}'"));
			// rollback Oracle transaction, before throwing exception
			try {
				logger.warn(e.getMessage());
				if(!m_connection.getAutoCommit()) {
					m_connection.rollback();
				}
			} catch(SQLException e1) {
				logger.warn("Could not rollback: " + e1.getMessage());
			}
			throw new ConnectorException(e);
		} finally {
			try {
				// Runs even when the chosen helper never switched auto-commit off, restoring the
				// shared connection's default.
				m_connection.setAutoCommit(true);
			} catch(SQLException e) {
				logger.warn("Could not set autocommit: " + e.getMessage());
			}
		}
	}

	/**
	 * Builds a filter such as "__UID__=42" and requires exactly one match through get.
	 */
	private ConnectorObject getByUid(Uid uid, OperationOptions options) {
		String filter = Uid.NAME + "=" + uid.getUidValue();
		// execute query
		return get(ObjectClass.ACCOUNT, filter, options);
	}

	/**
	 * Updates PRENOM, NOM and EXPIRATIONDATE in ACCOUNTS, keyed by user_id, and mirrors them
	 * remotely: Kerberos gets a new expiration and NIS a new comment when the names change. Both
	 * remote commands run before the commit, so a remctl failure makes update roll back the SQL
	 * change.
	 */
	private Uid chgtOther(ConnectorObject user, Set<Attribute> attrs) throws SQLException, ParseException {
		// look for EXPIRATIONDATE, NOM or PRENOM to update
		Statement stmt = null;
		String query = "";
		String firstName = null;
		String lastName = null;
		ExpirationDate expDate = null;
		List<String> cmdChangeNisUserComment = null;
		List<String> cmdChangeExpKrb = null;

		String login = user.getName().getNameValue();
		// The stored names form the current comment; comparing it with the new first and last name
		// decides whether the NIS comment needs changing.
		firstName = (String) user.getAttributeByName("PRENOM").getValue().get(0);
		lastName = (String) user.getAttributeByName("NOM").getValue().get(0);
		String comment = firstName + " " + lastName;

		Iterator<Attribute> i = attrs.iterator();
		// An anonymous ArrayList subclass filled in its initializer; only these three attributes
		// change anything in this method.
		List<String> supportedUDBAttributes = new ArrayList<String>() {
			{
				add("EXPIRATIONDATE");
				add("PRENOM");
				add("NOM");
			}
		};
		while(i.hasNext()) {
			Attribute a = i.next();
			if(supportedUDBAttributes.contains(a.getName())) {
				if("PRENOM".equals(a.getName())) {
					firstName = (String) a.getValue().get(0);
					query += " " + a.getName() + " = '" + escapeSql((String) a.getValue().get(0)) + "', ";
				} else if("NOM".equals(a.getName())) {
					lastName = (String) a.getValue().get(0);
					query += " " + a.getName() + " = '" + escapeSql((String) a.getValue().get(0)) + "', ";
				} else if("EXPIRATIONDATE".equals(a.getName())) {
					try {
						expDate = new ExpirationDate((String) a.getValue().get(0));
						query += " " + a.getName() + " = " + expDate.formatOracle() + ", ";
					} catch(ParseException pe) {
						logger.warn("Could not parse date: " + a.getValue().get(0));
					}
				}
			}
		}

		// Empty when none of the three attributes was sent, or when a sent date failed to parse
		// and nothing else was; for example, an update carrying only EMAIL returns the uid
		// unchanged.
		if(query.isEmpty()) {
			logger.info("ACCOUNT " + login + " WAS NOT UPDATED because none of attributes are supported for UPDATE");
			return user.getUid();
		}
		// Removes the trailing ", " left by the last SET fragment.
		query = query.substring(0, query.length() - 2);

		if(expDate != null) {
			cmdChangeExpKrb = buildRemctlCmd(CMD_KRB_MODUSER_EXPIRATION);
			cmdChangeExpKrb.add(login);
			cmdChangeExpKrb.add(expDate.formatKrb());
		}

		// The comparison uses the raw strings, so an accent-only change still triggers the
		// command. For example, "Ana Diaz" becoming "Anna Diaz" sends "Anna_Diaz", with accents
		// stripped and spaces replaced by underscores.
		if(!comment.equals(firstName + " " + lastName)) {
			cmdChangeNisUserComment = buildRemctlCmdWithConfOptions(CMD_NIS_CHANGEUSERCOMMENT);
			cmdChangeNisUserComment.add(login);
			// replace firstName and lastName in comment, removing accents
			comment =
			          Normalizer.normalize(firstName + " " + lastName, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
			cmdChangeNisUserComment.add(comment.replace(" ", "_"));
		}

		// transaction for ORACLE
		m_connection.setAutoCommit(false);

		// Auto-commit was switched off just before this, so the UPDATE stays pending until the
		// remote commands succeed; the statement is closed even if it fails.
		stmt = m_connection.createStatement();
		query = "UPDATE ACCOUNTS SET " + query;
		query += " WHERE user_id = " + user.getUid().getUidValue();
		logger.ok("executing: " + query);
		try {
			stmt.execute(query);
		} finally {
			stmt.close();
		}

		// krb user modify-standard-user
		if(cmdChangeExpKrb != null) {
			// The Kerberos expiration change runs before the NIS comment change, and both must
			// succeed before the commit.
			logger.ok("executing REMCTL: " + Arrays.toString(cmdChangeExpKrb.toArray()));
			m_remctlForAFS.execute(cmdChangeExpKrb.toArray(new String[cmdChangeExpKrb.size()]));
		}
		if(cmdChangeNisUserComment != null) {
			logger.ok("executing REMCTL: " + Arrays.toString(cmdChangeNisUserComment.toArray()));
			m_client.execute(cmdChangeNisUserComment.toArray(new String[cmdChangeNisUserComment.size()]));
		}

		// FINALLY COMMIT ORACLE TRANSACTION
		m_connection.commit();
		logger.info("SUCCESSFULLY UPDATED ACCOUNT " + login);

		return user.getUid();
	}

	/**
	 * Changes the LABO link and group membership. Oracle rows are rewritten first, inside the
	 * transaction, then NIS and pts are adjusted from the difference between old and new groups,
	 * and the commit comes last. Any exception goes back to update, which rolls back the SQL.
	 */
	private Uid chgtLaboGroups(ConnectorObject user, String newLabo, UserGroups newGroups, Set<Attribute> attrs)
	                                                                                                           throws Exception {
		Statement stmt = null;
		String query = null;
		ResultSet rs = null;

		String labo_id = null;
		String account_id = null;
		String login = null;
		String newMainGroup = null;
		UserGroups oldGroups = null;
		List<String> groupsToRemove = new ArrayList<String>();
		List<String> groupsToAdd = new ArrayList<String>();

		ExpirationDate expDate = null;
		List<String> cmdChangeExpKrb = null;

		List<String> cmdDelNisUserGroups = null;
		List<String> cmdPtsRemoveUser = null;
		List<String> cmdAddNisUserGroups = null;
		List<String> cmdPtsAddUser = null;

		// The new main group drives both the isusermaingroup flag in Oracle and the NIS
		// primary-group command.
		newMainGroup = newGroups.getMainGroup();

		// START TRANSACTION for oracle requests
		m_connection.setAutoCommit(false);

		// if labo is changing, update labo_id (and EXPIRATIONDATE) in ACCOUNTS table
		if(newLabo != null) {
			// The LABO id is looked up only when NOMCOURT was sent; an unknown code makes
			// getLaboIdFromCode throw, which aborts the whole update.
			labo_id = getLaboIdFromCode(newLabo);
		}

		// get account of existing user
		account_id = (String) user.getAttributeByName("ACCOUNT_ID").getValue().get(0);
		login = user.getName().getNameValue();
		oldGroups = new UserGroups(user.getAttributeByName(PredefinedAttributes.GROUPS_NAME).getValue());

		stmt = m_connection.createStatement();

		// ACCOUNTS is updated only when the LABO changes, so EXPIRATIONDATE is honoured in this
		// method only together with NOMCOURT; an expiration sent with groups alone is not applied.
		if(labo_id != null) {
			query = "UPDATE ACCOUNTS SET ";
			// look for expirationdate in attributes to update
			Iterator<Attribute> i = attrs.iterator();
			while(i.hasNext()) {
				Attribute a = i.next();
				if("EXPIRATIONDATE".equals(a.getName())) {
					try {
						expDate = new ExpirationDate((String) a.getValue().get(0));
						query += " " + a.getName() + " = " + expDate.formatOracle() + ", ";
						cmdChangeExpKrb = buildRemctlCmd(CMD_KRB_MODUSER_EXPIRATION);
						cmdChangeExpKrb.add(login);
						cmdChangeExpKrb.add(expDate.formatKrb());
					} catch(ParseException pe) {
						logger.warn("Could not parse date: " + a.getValue().get(0));
					}
				}
			}
			query += " labo_id = " + labo_id;
			query += " WHERE user_id = " + user.getUid().getUidValue();
			logger.ok("executing: " + query);
			stmt.execute(query);
		}

		// prepare commands only if newGroups are different from old groups
		if(!newGroups.equals(oldGroups)) {

			// update oracle relations_ag = delete old groups and add new groups
			query = "DELETE FROM RELATIONS_AG ";
			// Group links are replaced wholesale: every existing link is deleted, then one row is
			// inserted per new group found in GROUPES.
			query += " WHERE account_id = " + account_id;
			logger.ok("executing: " + query);
			stmt.execute(query);

			// get back group ids (for NIS)
			query = "where groupe in (";
			// Same IN-list construction as in create: each name adds ",'name'" and replaceFirst
			// drops the leading comma.
			for(Object g : newGroups.getAllGroups()) {
				query += ",'" + escapeSql(g.toString()) + "'";
			}
			query = query.replaceFirst(",", "");
			query += ")";
			query = "select groupe_id, groupe from groupes " + query;
			logger.ok("executing: " + query);
			rs = stmt.executeQuery(query);
			// add groups to oracle DB
			int groupCount = 0;
			while(rs.next()) {
				// Counts the groups actually found. If 3 groups were requested but only 2 exist, 2
				// != 3 raises an exception before any remctl command runs, so the SQL changes are
				// rolled back and NIS and pts stay untouched.
				groupCount++;
				Statement stmt_g = m_connection.createStatement();
				String insert_g = "insert into relations_ag (groupe_id, account_id, isusermaingroup)";
				insert_g +=
				            " values (" + rs.getString(1) + "," + account_id + "," +
				                    (newMainGroup.equals(rs.getString(2)) ? "1" : "0") + ")";
				logger.ok("executing: " + insert_g);
				stmt_g.executeUpdate(insert_g);
				stmt_g.close();
			}
			rs.close();

			if(groupCount != newGroups.size()) {
				throw new Exception("One or more groups do not exist");
			}

			// update NIS primarygroup
			List<String> cmdChangeNisUserPGroup = buildRemctlCmdWithConfOptions(CMD_NIS_CHANGEUSERPGROUP);
			cmdChangeNisUserPGroup.add(login);
			cmdChangeNisUserPGroup.add(newMainGroup);

			// compute NIS secondary groups to add or remove by comparing newGroups with oldGroups
			Iterator<String> inewGroups = newGroups.iterator();
			// groupsToAdd holds new groups absent from the old set, excluding the new main group;
			// groupsToRemove holds old groups absent from the new set. With old {main a, b} and
			// new {main a, c}, c is added and b removed.
			if(inewGroups.hasNext()) {
				while(inewGroups.hasNext()) {
					String g = inewGroups.next();
					if(!oldGroups.contains(g) && !g.equals(newMainGroup)) {
						groupsToAdd.add(g);
					}
				}
			}
			Iterator<String> ioldGroups = oldGroups.iterator();
			if(ioldGroups.hasNext()) {
				while(ioldGroups.hasNext()) {
					String g = ioldGroups.next();
					if(!newGroups.contains(g)) {
						groupsToRemove.add(g);
					}
				}
			}

			// create PTS remove request
			// for commodity reason, this is done using oldGroups
			cmdPtsRemoveUser = buildRemctlCmd(CMD_PTS_REMOVEUSER);
			// pts removal lists old groups missing from the new full list; when none qualify, no
			// "-group" token is present and the command is dropped.
			cmdPtsRemoveUser.add("-user");
			cmdPtsRemoveUser.add(login);
			for(String g : oldGroups.getAllGroups()) {
				if(!newGroups.getAllGroups().contains(g)) {
					cmdPtsRemoveUser.add("-group");
					cmdPtsRemoveUser.add(g);
				}
			}
			if(!cmdPtsRemoveUser.contains("-group")) {
				cmdPtsRemoveUser = null;
			}

			// create PTS add request
			// for commodity reason, this is done using newGroups
			cmdPtsAddUser = buildRemctlCmd(CMD_PTS_ADDUSER);
			// pts addition mirrors the removal: only groups new to the full list are added, and
			// the command is dropped when there are none.
			cmdPtsAddUser.add("-user");
			cmdPtsAddUser.add(login);
			for(String g : newGroups.getAllGroups()) {
				if(!oldGroups.getAllGroups().contains(g)) {
					cmdPtsAddUser.add("-group");
					cmdPtsAddUser.add(g);
				}
			}
			if(!cmdPtsAddUser.contains("-group")) {
				cmdPtsAddUser = null;
			}

			// create delusergroups command
			cmdDelNisUserGroups = null;
			if(!groupsToRemove.isEmpty()) {
				cmdDelNisUserGroups = buildRemctlCmdWithConfOptions(CMD_NIS_DELUSERGROUPS);
				if(!groupsToAdd.isEmpty()) {
					cmdDelNisUserGroups.add("-n"); // added when addusergroups will be called too
				}
				cmdDelNisUserGroups.add(login);
				Iterator<String> iGroupsToRemove = groupsToRemove.iterator();
				while(iGroupsToRemove.hasNext()) {
					String g = iGroupsToRemove.next();
					cmdDelNisUserGroups.add(g);
				}
			}
			// create addusergroups command
			cmdAddNisUserGroups = null;
			if(!groupsToAdd.isEmpty()) {
				cmdAddNisUserGroups = buildRemctlCmdWithConfOptions(CMD_NIS_ADDUSERGROUPS);
				cmdAddNisUserGroups.add(login);
				Iterator<String> iGroupsToAdd = groupsToAdd.iterator();
				while(iGroupsToAdd.hasNext()) {
					String g = iGroupsToAdd.next();
					cmdAddNisUserGroups.add(g);
				}
			}

			// execution of commands
			logger.ok("executing REMCTL: " + Arrays.toString(cmdChangeNisUserPGroup.toArray()));
			// Execution order is NIS primary group, NIS removals, pts removals, NIS additions, pts
			// additions. All run before the commit, so any failure rolls back the Oracle group
			// rows, though commands that already ran stay applied.
			m_client.execute(cmdChangeNisUserPGroup.toArray(new String[cmdChangeNisUserPGroup.size()]));
			if(cmdDelNisUserGroups != null) {
				logger.ok("executing REMCTL: " + Arrays.toString(cmdDelNisUserGroups.toArray()));
				m_client.execute(cmdDelNisUserGroups.toArray(new String[cmdDelNisUserGroups.size()]));
			}
			if(cmdPtsRemoveUser != null) {
				logger.ok("executing REMCTL: " + Arrays.toString(cmdPtsRemoveUser.toArray()));
				m_remctlForAFS.execute(cmdPtsRemoveUser.toArray(new String[cmdPtsRemoveUser.size()]));
			}
			if(cmdAddNisUserGroups != null) {
				logger.ok("executing REMCTL: " + Arrays.toString(cmdAddNisUserGroups.toArray()));
				m_client.execute(cmdAddNisUserGroups.toArray(new String[cmdAddNisUserGroups.size()]));
			}
			if(cmdPtsAddUser != null) {
				logger.ok("executing REMCTL: " + Arrays.toString(cmdPtsAddUser.toArray()));
				m_remctlForAFS.execute(cmdPtsAddUser.toArray(new String[cmdPtsAddUser.size()]));
			}

		}
		stmt.close();
		// krb user modify-standard-user for expiration
		if(cmdChangeExpKrb != null) {
			logger.ok("executing REMCTL: " + Arrays.toString(cmdChangeExpKrb.toArray()));
			// The Kerberos expiration change runs whether or not the groups changed, but it was
			// built only when the LABO changed.
			m_remctlForAFS.execute(cmdChangeExpKrb.toArray(new String[cmdChangeExpKrb.size()]));
		}

		// FINALLY COMMIT ORACLE TRANSACTION
		m_connection.commit();
		logger.info("SUCCESSFULLY UPDATED ACCOUNT " + login);

		return user.getUid();
	}

	/**
	 * Marks an account as expired: expuser becomes its main group in Oracle, NIS and pts, and its
	 * expiration is set to the current date in Oracle and Kerberos, with the commit last. Only a
	 * true value is supported; false raises an exception that update reports as
	 * ConnectorException.
	 */
	private Uid expires(ConnectorObject user, Boolean expires) throws Exception {

		if(!expires) {
			throw new Exception("NOT IMPLEMENTED");
		}
		Statement stmt = null;
		String query = null;

		String account_id = null;
		String login = null;
		UserGroups oldGroups = null;
		ExpirationDate expDate = new ExpirationDate(); // now
		List<String> cmdChangeExpKrb;

		// START TRANSACTION for oracle requests
		m_connection.setAutoCommit(false);

		// get account of existing user
		account_id = (String) user.getAttributeByName("ACCOUNT_ID").getValue().get(0);
		// ACCOUNT_ID and the current groups come from the account fetched in update; the groups
		// decide whether the account is already expired.
		login = user.getName().getNameValue();
		oldGroups = new UserGroups(user.getAttributeByName(PredefinedAttributes.GROUPS_NAME).getValue());

		stmt = m_connection.createStatement();

		try {
			// An account whose main group is already expuser is refused, so expiring is not
			// repeated.
			if(oldGroups.getMainGroup().equals("expuser")) {
				throw new Exception("This account has already expired");
			}

			// update oracle relations_ag = unset main group and add expuser as main group
			query = "UPDATE RELATIONS_AG SET isusermaingroup = 0 where isusermaingroup = 1 ";
			// The old main link is demoted to secondary rather than deleted, then an expuser link
			// is inserted as main via INSERT…SELECT; if no expuser row exists in GROUPES, nothing
			// is inserted and no error is raised.
			query += " AND account_id = " + account_id;
			logger.ok("executing: " + query);
			stmt.execute(query);
			query =
			        "INSERT INTO RELATIONS_AG (groupe_id, account_id, isusermaingroup) " +
			                " SELECT groupes.groupe_id, " + account_id + ", " + "1" + " FROM groupes" +
			                " WHERE groupe = '" + "expuser" + "'";
			logger.ok("executing: " + query);
			stmt.execute(query);

			// update oracle accounts
			query = "UPDATE ACCOUNTS";
			// The expiration date is the current date, taken when this method began.
			query += " SET EXPIRATIONDATE = " + expDate.formatOracle();
			query += " WHERE user_id = " + user.getUid().getUidValue();
			logger.ok("executing: " + query);
			stmt.execute(query);
		} finally {
			stmt.close();
		}

		// update NIS primarygroup
		List<String> cmdChangeNisUserPGroup = buildRemctlCmdWithConfOptions(CMD_NIS_CHANGEUSERPGROUP);
		// The NIS primary group moves to expuser, the pts account joins expuser, and the Kerberos
		// expiration is set to the same date stored in Oracle.
		cmdChangeNisUserPGroup.add(login);
		cmdChangeNisUserPGroup.add("expuser");

		// update PTS
		List<String> cmdPtsAddUser = buildRemctlCmd(CMD_PTS_ADDUSER);
		cmdPtsAddUser.add("-user");
		cmdPtsAddUser.add(login);
		cmdPtsAddUser.add("-group");
		cmdPtsAddUser.add("expuser");

		// modify standard-user expiration
		cmdChangeExpKrb = buildRemctlCmd(CMD_KRB_MODUSER_EXPIRATION);
		cmdChangeExpKrb.add(login);
		cmdChangeExpKrb.add(expDate.formatKrb());

		// execute commands
		logger.ok("executing REMCTL: " + Arrays.toString(cmdChangeNisUserPGroup.toArray()));
		// The three commands run in this order before the commit; a failure in any of them makes
		// update roll back the Oracle changes above.
		m_client.execute(cmdChangeNisUserPGroup.toArray(new String[cmdChangeNisUserPGroup.size()]));
		logger.ok("executing REMCTL: " + Arrays.toString(cmdPtsAddUser.toArray()));
		m_remctlForAFS.execute(cmdPtsAddUser.toArray(new String[cmdPtsAddUser.size()]));
		logger.ok("executing REMCTL: " + Arrays.toString(cmdChangeExpKrb.toArray()));
		m_remctlForAFS.execute(cmdChangeExpKrb.toArray(new String[cmdChangeExpKrb.size()]));

		// FINALLY COMMIT ORACLE TRANSACTION
		m_connection.commit();
		logger.info("SUCCESSFULLY EXPIRED ACCOUNT " + login);

		return user.getUid();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void delete(ObjectClass oclass, Uid uid, OperationOptions options) throws ConnectorException {

		// Only ACCOUNT can be deleted.
		if(!oclass.is(ObjectClass.ACCOUNT_NAME)) {
			throw new UnsupportedOperationException("ObjectClass: '" + oclass.getObjectClassValue() +
			                                        "' is not supported by delete.");
		}

		Statement stmt = null;

		// The groups are fetched for the expired check; ACCOUNT_ID and the login are read from the
		// same object.
		OperationOptions attrsToGet =
		                              new OperationOptionsBuilder().setAttributesToGet(new String[] { Uid.NAME,
		                                      "NOM", PredefinedAttributes.GROUPS_NAME }).build();
		ConnectorObject account = getByUid(uid, attrsToGet);
		String account_id = (String) account.getAttributeByName("ACCOUNT_ID").getValue().get(0);
		String login = account.getName().getNameValue();

		// Unless the force option is true, only an account whose main group is expuser (one
		// already expired through update with EXPIRED true) can be deleted; otherwise nothing is
		// touched.
		if(!options.getOptions().containsKey(OPTION_DELETE_FORCE) ||
		   !(Boolean) options.getOptions().get(OPTION_DELETE_FORCE)) {
			// if account is not expired (has not expuser as main group) => error
			UserGroups groups =
			                    new UserGroups(account.getAttributeByName(PredefinedAttributes.GROUPS_NAME).getValue());
			if(!groups.getMainGroup().equals("expuser")) {
				throw new ConnectorException("This account has not been marked as expired before");
			}
		}

		try {
			// START TRANSACTION for oracle requests
			m_connection.setAutoCommit(false);

			stmt = m_connection.createStatement();

			// delete account and groups relation in UDB
			String query = "DELETE FROM RELATIONS_AG where ACCOUNT_ID = " + account_id;
			// Group links are deleted before the account row, which is removed with a bound
			// user_id parameter.
			logger.ok("executing " + query);
			stmt.execute(query);
			query = "DELETE FROM ACCOUNTS where user_id = ?";
			logger.ok("executing " + query + " [" + uid.getUidValue() + "]");
			PreparedStatement pstmt = m_connection.prepareStatement(query);
			try {
				pstmt.setString(1, uid.getUidValue());
				pstmt.execute();
			} finally {
				pstmt.close();
			}

			// delete nisuser+homefolder
			List<String> cmdDelNisUser = buildNisDelUser(uid.getUidValue());

			// delete krb user
			List<String> cmdDelKrb5User = buildKrb5DelUser(login);
			// delete afs user
			List<String> cmdDelAfsUser = buildAfsDelUser(login);

			// execute commands
			logger.ok("executing REMCTL: " + Arrays.toString(cmdDelKrb5User.toArray()));
			// Kerberos and AFS are removed by login, and NIS by uid, all before the commit. The
			// CSV row is deleted last and may be missing without failing the delete.
			m_remctlForAFS.execute(cmdDelKrb5User.toArray(new String[cmdDelKrb5User.size()]));
			logger.ok("executing REMCTL: " + Arrays.toString(cmdDelAfsUser.toArray()));
			m_remctlForAFS.execute(cmdDelAfsUser.toArray(new String[cmdDelAfsUser.size()]));
			logger.ok("executing REMCTL: " + Arrays.toString(cmdDelNisUser.toArray()));
			m_client.execute(cmdDelNisUser.toArray(new String[cmdDelNisUser.size()]));

			try {
				// A uid absent from the CSV file raises UnknownUidException, which is ignored so
				// that the Oracle commit still happens.
				m_csvConnector.delete(ObjectClass.ACCOUNT, uid, options);
			} catch(UnknownUidException uue) {
				// account might not exist in CVS file, don't rollback
			}

			// FINALLY COMMIT ORACLE TRANSACTION
			m_connection.commit();
			logger.info("SUCCESSFULLY DELETED ACCOUNT " + uid.getUidValue());
		} catch(Exception e) {
			// log error and rollback
			logger.warn("LOGIN=" + login + ", " + String.valueOf(e.getMessage()).replace("{", "'{'").replace("}", "'}'"));
			// rollback Oracle transaction, before throwing exception
			try {
				// Any failure, remote or SQL, rolls back the Oracle deletes; remote commands that
				// already ran stay applied.
				m_connection.rollback();
			} catch(SQLException e1) {
				logger.warn(e1, "Could not rollback");
			}
			throw new ConnectorException(e);
		} finally {
			// close statement and set autocommit on
			if(stmt != null) {
				try {
					stmt.close();
				} catch(SQLException e) {
					logger.warn(e, "Could not close statement");
				}
			}
			try {
				// Auto-commit is restored on every path for the shared connection.
				m_connection.setAutoCommit(true);
			} catch(SQLException e) {
				logger.warn(e, "Could not set autocommit");
			}
		}
	}

	/**
	 * Returns the labo_id of the first LABO row with the given code. When no row matches, the
	 * cursor is past the end, so reading the column raises SQLException and the caller's
	 * transaction is rolled back.
	 */
	private String getLaboIdFromCode(String labo_code) throws SQLException {
		Statement stmt = null;
		String query = null;
		ResultSet rs = null;
		stmt = m_connection.createStatement();
		query = "SELECT labo_id FROM LABO where code = '" + escapeSql(labo_code) + "'";
		logger.ok("executing: " + query);
		try {
			rs = stmt.executeQuery(query);
			rs.next();
			String labo_id = rs.getString(1);
			rs.close();
			return labo_id;
		} finally {
			stmt.close();
		}
	}

	// doubles single quotes so the value can be used inside an SQL string literal
	private static String escapeSql(String value) {
		// For example, O'Neil becomes O''Neil; null passes through unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Builds the NIS delete command by hand: the command name, then each space-separated token of
	 * the configured remctl options, then the uid. For example, options "-x -y" give [delnisuser,
	 * -x, -y, 42].
	 */
	private List<String> buildNisDelUser(String uid) {
		// create NIS request
		List<String> cmdDelNisUser = new ArrayList<String>();
		cmdDelNisUser.add(CMD_NIS_DELUSER);

		// add remctl options if any
		String params = m_configuration.getRemctlCmdOpt();
		if(params != null) {
			for(String s : params.split(" ")) {
				cmdDelNisUser.add(s);
			}
		}
		cmdDelNisUser.add(uid);
		return cmdDelNisUser;
	}

	private List<String> buildKrb5DelUser(String login) {
		// The login is appended to the command string itself, so the argument list comes from
		// buildRemctlCmd's handling of that one string.
		return buildRemctlCmd(CMD_KRB_DELUSER + " " + login);
	}

	private List<String> buildAfsDelUser(String login) {
		return buildRemctlCmd(CMD_AFS_DELUSER + " " + login);
	}

	private List<String> buildPtsDeleteUser(String login) {
		return buildRemctlCmd(CMD_PTS_DELUSER + " -user " + login);
	}

	/**
	 * Lists every group of the user, main included, so rollbackCreate can undo the full pts
	 * membership granted by create.
	 */
	private List<String> buildPtsRemoveUser(String login, UserGroups groups) {
		List<String> cmd = buildRemctlCmd(CMD_PTS_REMOVEUSER);
		cmd.add("-user");
		cmd.add(login);
		for(String g : groups.getAllGroups()) {
			cmd.add("-group");
			cmd.add(g);
		}
		return cmd;
	}

	/**
	 * Undoes the remote steps recorded in step, in the order CSV, NIS, pts membership, pts user,
	 * AFS home, Kerberos. Each undo catches its own remctl failure and logs it, so one failed undo
	 * does not stop the rest; a step value of 0 only logs.
	 */
	private void rollbackCreate(int step, String login, String uid, UserGroups groups) {
		logger.ok("ROLLBACK STEP " + step);

		// remove local csv
		if((step & CREATE_USER_STEP_LOCALCSV) != 0) {
			try {
				// Null options are passed to the CSV delete; a row that was never written raises
				// UnknownUidException, which is logged as nothing to undo.
				m_csvConnector.delete(ObjectClass.ACCOUNT, new Uid(uid), null);
			} catch(UnknownUidException uue) {
				logger.ok("No rollback to do on CVS file");
			}
		}
		// remove nisuser
		if((step & CREATE_USER_STEP_NIS) != 0) {
			List<String> cmdDelNisUser = buildNisDelUser(uid);
			logger.ok("-- " + Arrays.toString(cmdDelNisUser.toArray()));
			try {
				m_client.execute(cmdDelNisUser.toArray(new String[cmdDelNisUser.size()]));
			} catch(RemctlStatusException res) {
				// RemctlStatusException is caught before RemctlException, so a command that ran
				// but exited non-zero logs its status while other remctl failures log their
				// message.
				logger.ok("=> return code = " + res.getStatus());
			} catch(RemctlException re) {
				logger.ok("=> " + re.getMessage());
			}
		}
		// remove user from pts groups
		if((step & CREATE_USER_STEP_PTSADD) != 0) {
			List<String> cmdPtsRemoveUser = buildPtsRemoveUser(login, groups);
			logger.ok("-- " + Arrays.toString(cmdPtsRemoveUser.toArray()));
			try {
				m_remctlForAFS.execute(cmdPtsRemoveUser.toArray(new String[cmdPtsRemoveUser.size()]));
			} catch(RemctlStatusException res) {
				logger.ok("=> return code = " + res.getStatus());
			} catch(RemctlException re) {
				logger.ok("=> " + re.getMessage());
			}
		}
		// pts deleteuser
		if((step & CREATE_USER_STEP_PTSCREATE) != 0) {
			List<String> cmdPtsDeleteUser = buildPtsDeleteUser(login);
			logger.ok("-- " + Arrays.toString(cmdPtsDeleteUser.toArray()));
			try {
				m_remctlForAFS.execute(cmdPtsDeleteUser.toArray(new String[cmdPtsDeleteUser.size()]));
			} catch(RemctlStatusException res) {
				logger.ok("=> return code = " + res.getStatus());
			} catch(RemctlException re) {
				logger.ok("=> " + re.getMessage());
			}
		}
		// remove homefolder
		if((step & CREATE_USER_STEP_AFS) != 0) {
			List<String> cmdDelAfsUser = buildAfsDelUser(login);
			logger.ok("-- " + Arrays.toString(cmdDelAfsUser.toArray()));
			try {
				m_remctlForAFS.execute(cmdDelAfsUser.toArray(new String[cmdDelAfsUser.size()]));
			} catch(RemctlStatusException res) {
				logger.ok("=> return code = " + res.getStatus());
			} catch(RemctlException re) {
				logger.ok("=> " + re.getMessage());
			}
		}
		// delete kerb user
		if((step & CREATE_USER_STEP_KRB5) != 0) {
			List<String> cmdDelKrb5User = buildKrb5DelUser(login);
			logger.ok("-- " + Arrays.toString(cmdDelKrb5User.toArray()));
			try {
				m_remctlForAFS.execute(cmdDelKrb5User.toArray(new String[cmdDelKrb5User.size()]));
			} catch(RemctlStatusException res) {
				logger.ok("=> return code = " + res.getStatus());
			} catch(RemctlException re) {
				logger.ok("=> " + re.getMessage());
			}
		}
	}

	/**
	 * Result collector for the CSV search: handle adds each object and returns true, so the search
	 * goes on through every row, and the list is then read as the collection of rows.
	 */
	@SuppressWarnings("serial")
	private final class LocalList<E> extends ArrayList<E> implements ResultsHandler {

		@Override
		public boolean handle(ConnectorObject object) {
			add((E) object);
			return true;
		}
	}


}
