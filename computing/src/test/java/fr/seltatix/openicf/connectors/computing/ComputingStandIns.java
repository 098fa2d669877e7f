/*
 * Builds everything one computing test class needs: a remctl server seeded from remctl-seed.txt, a
 * UDB database filled with labs, groups and accounts, a CSV file, and a facade whose configuration
 * points at all three. start() must run first. insert() and query() use the open UDB connection,
 * and stop() closes it and stops the server.
 */
package fr.seltatix.openicf.connectors.computing;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.eyrie.remctl.server.RemctlServer;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.api.APIConfiguration;
import org.identityconnectors.framework.api.ConnectorFacade;
import org.identityconnectors.framework.api.ConnectorFacadeFactory;
import org.identityconnectors.test.common.TestHelpers;

/**
 * Starts the stand-ins of one test class: the remctl stand-in server (NIS, Kerberos, AFS/PTS and Coloss on one
 * port), a UDB in H2 reached through the Oracle stand-in driver, and the local CSV file; builds the connector
 * facade on them.
 */
class ComputingStandIns {

	/**
	 * Numbers each start() call, so every test class in the same JVM gets its own in-memory
	 * database and CSV file. DB_CLOSE_DELAY=-1 keeps a named H2 in-memory database alive after its
	 * connections close, so reusing a name would reuse its data.
	 */
	private static int count = 0;

	RemctlServer remctl;
	Connection udb;
	File csv;
	ConnectorFacade facade;

	static ComputingStandIns start() throws Exception {
		ComputingStandIns s = new ComputingStandIns();
		s.remctl = RemctlServer.start(0, new File(ComputingStandIns.class.getResource("/remctl-seed.txt").toURI()).getPath());
		String db = "mem:udb" + (++count) + ";DB_CLOSE_DELAY=-1";
		Class.forName("oracle.jdbc.driver.OracleDriver");
		// The connector is given the same db string, so it reaches this database.
		s.udb = DriverManager.getConnection("jdbc:oracle:thin:@" + db, "udb", "udb");
		// The schema path is relative to the working directory.
		s.udb.createStatement().execute("RUNSCRIPT FROM '../udb/src/main/resources/udb-schema.sql'");
		// Unqualified table names in insert() and query() resolve in BDUSER_ADM.
		s.udb.setSchema("BDUSER_ADM");
		s.insert("DISCIPLINE", 1, "Physique");
		s.insert("DISCIPLINE", 2, "Chimie");
		s.insert("ACTIVITE", 1, "Recherche", 1);
		s.insert("ACTIVITE", 2, "Enseignement", 2);
		s.insert("SECTEUR", 1, "Nord");
		// GROUPE_ID, GROUP_ID, GROUPE, RESP_ADMIN, WEB, ACTIVITE_ID, ISVIRTUAL, FLAG_SUPP
		s.insert("GROUPES", 1, 1001, "physics", "Curie", "http://physics.example", 1, 0, 0);
		s.insert("GROUPES", 2, 1002, "chem", "Lavoisier", "http://chem.example", 2, 0, 0);
		s.insert("GROUPES", 3, 1003, "bio", "Pasteur", null, 1, 0, 0);
		s.insert("GROUPES", 4, 600, "mailuser", null, null, 1, 1, 0);
		s.insert("GROUPES", 5, 9999, "expuser", null, null, 1, 1, 0);
		// LABO_ID, CODE, NOMCOURT, NOMLONG, WEB, ISVIRTUAL, UNITE, SECTEUR_ID, DISCIPLINE_ID, GROUPE_ID, FLAG_SUPP
		s.insert("LABO", 1, "U101", "LPA", "Laboratoire de physique", "http://lpa.example", 0, "UMR101", 1, 1, 1, 0);
		s.insert("LABO", 2, "U102", "LCB", "Laboratoire de chimie", null, 0, "UMR102", null, 2, 2, 0);
		s.insert("LABO", 3, "U103", "OLD", "Ancien laboratoire", null, 0, null, null, null, null, 1);
		s.insert("DIRECTEUR", 1, "Curie", "Marie", "marie@lpa.example", 0);
		String[] logins = { "alice", "bob", "frank", "gina", "hank", "ivan" };
		String[] names = { "Martin", "Durand", "Roux", "Blanc", "Noir", "Gris" };
		// For i = 1, bob gets ACCOUNT_ID 2, USER_ID 4002, lab 2 (LCB) and main group 2 (chem).
		// Every other login gets lab 1 and main group physics, and only alice and bob get a UDB
		// email.
		for(int i = 0; i < logins.length; i++) {
			// Capitalises the login to make the first name, so alice gives Alice.
			String first = Character.toUpperCase(logins[i].charAt(0)) + logins[i].substring(1);
			s.insert("ACCOUNTS", i + 1, 4001 + i, logins[i], names[i], first, i < 2 ? logins[i] + "@udb.example" : null,
			         i == 1 ? 2 : 1, null, null, 0);
			s.insert("RELATIONS_AG", i == 1 ? 2 : 1, i + 1, 1);
		}
		// Adds chem as a second group for alice (row 1) and gina (row 4).
		s.insert("RELATIONS_AG", 2, 1, 0);
		s.insert("RELATIONS_AG", 2, 4, 0);
		// a mail-only account: no unix uid, only the mailuser group
		s.insert("ACCOUNTS", 7, 0, "dave", "Petit", "Dave", null, 1, null, null, 0);
		s.insert("RELATIONS_AG", 4, 7, 1);
		// The CSV file lives under target and carries the same number as the database.
		s.csv = new File("target/computing" + count + ".csv");
		Files.write(s.csv.toPath(), ("__UID__,__NAME__,EMAIL\n4001,alice,alice@csv.example\n4005,hank,hank@csv.example\n")
		                                                                                                             .getBytes(StandardCharsets.UTF_8));

		ComputingConfiguration cfg = new ComputingConfiguration();
		// All three remctl services point at the same local server port.
		cfg.setRemctlHost("127.0.0.1");
		cfg.setRemctlPort(s.remctl.getPort());
		cfg.setRemctlTestCmd("echo");
		cfg.setRemctlKrbHost("127.0.0.1");
		cfg.setRemctlKrbPort(s.remctl.getPort());
		cfg.setRemctlColossHost("127.0.0.1");
		cfg.setRemctlColossPort(s.remctl.getPort());
		cfg.setUdbConnString(db);
		cfg.setUdbUser("udb");
		cfg.setUdbPassword(new GuardedString("udb".toCharArray()));
		cfg.setLocalFile(s.csv.getPath());
		APIConfiguration api = TestHelpers.createTestConfiguration(ComputingConnector.class, cfg);
		// the connector's own filtering is checked, not the framework's
		api.getResultsHandlerConfiguration().setEnableFilteredResultsHandler(false);
		s.facade = ConnectorFacadeFactory.getInstance().newInstance(api);
		return s;
	}

	void insert(String table, Object... values) throws Exception {
		// Each of the n NUL characters becomes ,? and the leading comma is dropped, so for three
		// values ,?,?,? gives ?,?,?. At least one value is needed, since substring(1) fails on an
		// empty string.
		String marks = new String(new char[values.length]).replace("\0", ",?").substring(1);
		// Values fill the columns by position, so they must follow the table's column order.
		PreparedStatement ps = udb.prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")");
		for(int i = 0; i < values.length; i++) {
			ps.setObject(i + 1, values[i]);
		}
		ps.execute();
		ps.close();
	}

	/** First column of the rows the query gives, joined by commas. */
	String query(String sql, Object... params) throws Exception {
		PreparedStatement ps = udb.prepareStatement(sql);
		for(int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		ResultSet rs = ps.executeQuery();
		StringBuilder sb = new StringBuilder();
		// No rows gives an empty string, which the tests use to prove a row is gone.
		while(rs.next()) {
			sb.append(sb.length() == 0 ? "" : ",").append(rs.getString(1));
		}
		ps.close();
		return sb.toString();
	}

	String csvText() throws Exception {
		// Reads the whole CSV file as UTF-8, so the tests can search its text for a login or an
		// email.
		return new String(Files.readAllBytes(Paths.get(csv.getPath())), StandardCharsets.UTF_8);
	}

	void stop() throws Exception {
		udb.close();
		remctl.stop();
	}
}
