/*
 * Seeds a database through plain JDBC with disciplines, activities, sectors, groups, labs, a
 * director, accounts and group memberships, then drives UDBConnector through a ConnectorFacade and
 * checks account, group and lab searches against those rows. setUp runs once before any test and
 * leaves the static facade shared by all tests, so every test reads the same fixture and none
 * writes to it. The helpers search, names, value and groupsByName turn facade results into lists,
 * sorted names, single values or per-account group sets for the assertions.
 */
package fr.seltatix.openicf.connectors.udb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.api.APIConfiguration;
import org.identityconnectors.framework.api.ConnectorFacade;
import org.identityconnectors.framework.api.ConnectorFacadeFactory;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.Filter;
import org.identityconnectors.framework.common.objects.filter.FilterBuilder;
import org.identityconnectors.test.common.TestHelpers;
import org.identityconnectors.test.common.ToListResultsHandler;
import org.junit.BeforeClass;
import org.junit.Test;

public class UDBConnectorTest {

    /**
     * Passed both to the setup connection and, through setUdbConnString, to the connector, so the
     * connector reads the rows inserted here.
     */
    private static final String DB = "mem:udbtest;DB_CLOSE_DELAY=-1";
    /**
     * Object class for labs, named by the table name UDBLabo.TABLE rather than a framework
     * constant such as ACCOUNT or GROUP.
     */
    private static final ObjectClass LABO = new ObjectClass(UDBLabo.TABLE);
    /**
     * Built once in setUp and reused by every test and helper; it is null until setUp has run.
     */
    private static ConnectorFacade facade;

    @BeforeClass
    public static void setUp() throws Exception {
	Class.forName("oracle.jdbc.driver.OracleDriver");
	Connection c = DriverManager.getConnection("jdbc:oracle:thin:@" + DB, "udb", "secret");
	// The schema script must run before any insert, and the inserts then go to tables in
	// BDUSER_ADM, which becomes the current schema on the next line.
	c.createStatement().execute("RUNSCRIPT FROM 'classpath:/udb-schema.sql'");
	c.setSchema("BDUSER_ADM");
	// Each row is inserted after the rows its ids refer to: discipline, activity, sector, groups,
	// labs, director, accounts, then memberships.
	insert(c, "DISCIPLINE (DISCIPLINE_ID, LIBELLE) VALUES (?, ?)", 1, "Maths");
	insert(c, "ACTIVITE (ACTIVITE_ID, LIBELLE, DISCIPLINE_ID) VALUES (?, ?, ?)", 1, "Research", 1);
	insert(c, "SECTEUR (SECTEUR_ID, LIBELLE) VALUES (?, ?)", 1, "Sciences");
	String group = "GROUPES (GROUPE_ID, GROUP_ID, GROUPE, RESP_ADMIN, ACTIVITE_ID) VALUES (?, ?, ?, ?, ?)";
	insert(c, group, 1, 1001, "math", "ann", 1);
	insert(c, group, 2, 1002, "phys", "bob", 1);
	// Group 3 has a null ACTIVITE_ID, and searchGroups expects it to be missing from group
	// results.
	insert(c, group, 3, 1003, "noactivity", "bob", null);
	String labo = "LABO (LABO_ID, CODE, NOMCOURT, NOMLONG, SECTEUR_ID, DISCIPLINE_ID, GROUPE_ID, UNITE, FLAG_SUPP)"
		+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
	insert(c, labo, 1, "L01", "LMA", "Maths lab", 1, 1, 1, "UMR 1", 0);
	// Lab 2 has no sector, discipline, group, unit or director, so its linked attributes are
	// expected back as null rather than the lab being dropped.
	insert(c, labo, 2, "L02", "LPH", "Physics lab", null, null, null, null, 0);
	// Lab 3 has FLAG_SUPP set to 1, and searchLabs expects it never to be returned, even when
	// asked for by its own code.
	insert(c, labo, 3, "L03", "LOLD", "Closed lab", null, null, null, null, 1);
	insert(c, "DIRECTEUR (LABO_ID, NOM, PRENOM, MAILCERTIF) VALUES (?, ?, ?, ?)", 1, "Curie", "Marie", "mc@lab");
	String account = "ACCOUNTS (ACCOUNT_ID, USER_ID, LOGIN, NOM, PRENOM, EMAIL, LABO_ID, LASTLOGIN)"
		+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
	// Only jdoe has an email and a last login; the timestamp is read back as text in
	// searchAccountsWithGroups.
	insert(c, account, 1, 401, "jdoe", "Doe", "John", "jd@lab", 1, new Timestamp(1896172200000L));
	insert(c, account, 2, 402, "asmith", "Smith", "Ann", null, 2, null);
	insert(c, account, 3, 403, "boneil", "O'Neil", "Bob", null, 2, null);
	insert(c, account, 4, 404, "amartin", "Martin", "Alice", null, 1, null);
	String relation = "RELATIONS_AG (GROUPE_ID, ACCOUNT_ID, ISUSERMAINGROUP) VALUES (?, ?, ?)";
	// Memberships: group 1 holds accounts 1 and 4, group 2 holds accounts 1, 2 and 3, so account 1
	// (jdoe) is in both groups with group 1 as its main group.
	insert(c, relation, 1, 1, 1);
	insert(c, relation, 2, 1, 0);
	insert(c, relation, 2, 2, 1);
	insert(c, relation, 2, 3, 1);
	insert(c, relation, 1, 4, 1);

	UDBConfiguration cfg = new UDBConfiguration();
	cfg.setRemctlHost("127.0.0.1");
	cfg.setRemctl2Host("127.0.0.1");
	// The connector gets the same DB string and credentials as the setup connection above.
	cfg.setUdbConnString(DB);
	cfg.setUdbUser("udb");
	cfg.setUdbPassword(new GuardedString("secret".toCharArray()));
	APIConfiguration api = TestHelpers.createTestConfiguration(UDBConnector.class, cfg);
	// the connector's SQL alone must filter: the framework does not filter the results again
	api.getResultsHandlerConfiguration().setEnableFilteredResultsHandler(false);
	facade = ConnectorFacadeFactory.getInstance().newInstance(api);
    }

    /**
     * Prefixes the fragment with INSERT INTO and binds the values in order to the 1-based
     * parameters, so each fragment must hold exactly as many placeholders as values given.
     */
    private static void insert(Connection c, String sql, Object... values) throws Exception {
	PreparedStatement statement = c.prepareStatement("INSERT INTO " + sql);
	for (int i = 0; i < values.length; i++) {
	    statement.setObject(i + 1, values[i]);
	}
	statement.executeUpdate();
	statement.close();
    }

    /**
     * Runs a search with no operation options and collects every object the facade hands back; a
     * null filter asks for all objects of the class.
     */
    private static List<ConnectorObject> search(ObjectClass oc, Filter filter) {
	ToListResultsHandler handler = new ToListResultsHandler();
	facade.search(oc, filter, handler, null);
	return handler.getObjects();
    }

    /**
     * Sorted so the assertions compare against a fixed order, whatever order the SQL returns rows
     * in.
     */
    private static List<String> names(ObjectClass oc, Filter filter) {
	List<String> names = new ArrayList<String>();
	for (ConnectorObject o : search(oc, filter)) {
	    names.add(o.getName().getNameValue());
	}
	Collections.sort(names);
	return names;
    }

    /**
     * Returns the first value of the attribute and throws if the attribute is absent, so
     * assertNull on it checks that the attribute exists with a null value.
     */
    private static Object value(ConnectorObject o, String attribute) {
	return o.getAttributeByName(attribute).getValue().get(0);
    }

    @Test
    public void searchAccountsWithGroups() {
	List<ConnectorObject> found = search(ObjectClass.ACCOUNT, FilterBuilder.equalTo(new Name("jdoe")));
	assertEquals(1, found.size());
	ConnectorObject jdoe = found.get(0);
	// The Uid is USER_ID 401, while the row key 1 comes back as the separate ACCOUNT_ID attribute;
	// both are strings.
	assertEquals("401", jdoe.getUid().getUidValue());
	assertEquals("1", value(jdoe, "ACCOUNT_ID"));
	assertEquals("Doe", value(jdoe, "NOM"));
	assertEquals("jd@lab", value(jdoe, "EMAIL"));
	// NOMCOURT comes from jdoe's lab, LABO_ID 1.
	assertEquals("LMA", value(jdoe, "NOMCOURT"));
	// LASTLOGIN is expected as an ISO-8601 UTC string to the minute, not as a Timestamp object.
	assertEquals("2030-02-01T10:30Z", value(jdoe, "LASTLOGIN"));
	// No EXPIRATIONDATE was inserted, yet the attribute must be present with a null value.
	assertNull(value(jdoe, "EXPIRATIONDATE"));
	// jdoe belongs to groups 1 and 2, so both names appear; a set comparison ignores their order.
	assertEquals(new HashSet<Object>(Arrays.asList("math", "phys")),
		new HashSet<Object>(jdoe.getAttributeByName("GROUPS").getValue()));

	found = search(ObjectClass.ACCOUNT, FilterBuilder.equalTo(new Uid("402")));
	assertEquals("asmith", found.get(0).getName().getNameValue());
	assertEquals(Arrays.asList((Object) "phys"), found.get(0).getAttributeByName("GROUPS").getValue());
	// The apostrophe in the value must match literally, which fails if the value is pasted into
	// SQL without quoting.
	assertEquals(Arrays.asList("boneil"),
		names(ObjectClass.ACCOUNT, FilterBuilder.equalTo(AttributeBuilder.build("NOM", "O'Neil"))));
	// startsWith, endsWith and contains are each checked on Name (the login) and on plain columns,
	// with each pattern chosen to hit exactly one account.
	assertEquals(Arrays.asList("asmith"), names(ObjectClass.ACCOUNT, FilterBuilder.startsWith(new Name("as"))));
	assertEquals(Arrays.asList("jdoe"), names(ObjectClass.ACCOUNT, FilterBuilder.endsWith(new Name("oe"))));
	assertEquals(Arrays.asList("asmith"), names(ObjectClass.ACCOUNT, FilterBuilder.contains(new Name("smi"))));
	assertEquals(Arrays.asList("jdoe"),
		names(ObjectClass.ACCOUNT, FilterBuilder.startsWith(AttributeBuilder.build("PRENOM", "Jo"))));
	assertEquals(Arrays.asList("boneil"),
		names(ObjectClass.ACCOUNT, FilterBuilder.endsWith(AttributeBuilder.build("NOM", "Neil"))));
	assertEquals(Arrays.asList("asmith"),
		names(ObjectClass.ACCOUNT, FilterBuilder.contains(AttributeBuilder.build("PRENOM", "nn"))));
	// An unknown login yields an empty list rather than an exception.
	assertTrue(search(ObjectClass.ACCOUNT, FilterBuilder.equalTo(new Name("nobody"))).isEmpty());
    }

    /**
     * Map.put returns the earlier set when a name repeats, so a non-null result means one account
     * came back more than once, for example as one object per membership row.
     */
    private static Map<String, Set<Object>> groupsByName(Filter filter) {
	Map<String, Set<Object>> groups = new HashMap<String, Set<Object>>();
	for (ConnectorObject o : search(ObjectClass.ACCOUNT, filter)) {
	    assertNull("account returned twice",
		    groups.put(o.getName().getNameValue(), new HashSet<Object>(o.getAttributeByName("GROUPS").getValue())));
	}
	return groups;
    }

    @Test
    public void searchOfSeveralAccountsGivesEachAccountItsOwnGroups() {
	// A null filter returns all four accounts; jdoe must get both groups and the others only their
	// own, so one account's groups must not leak into the next.
	Map<String, Set<Object>> all = groupsByName(null);
	assertEquals(new HashSet<String>(Arrays.asList("jdoe", "asmith", "boneil", "amartin")), all.keySet());
	assertEquals(new HashSet<Object>(Arrays.asList("math", "phys")), all.get("jdoe"));
	assertEquals(new HashSet<Object>(Arrays.asList("phys")), all.get("boneil"));
	// The same check under a filter: asmith and amartin start with a and get phys and math
	// respectively.
	Map<String, Set<Object>> startingWithA = groupsByName(FilterBuilder.startsWith(new Name("a")));
	assertEquals(new HashSet<String>(Arrays.asList("asmith", "amartin")), startingWithA.keySet());
	assertEquals(new HashSet<Object>(Arrays.asList("phys")), startingWithA.get("asmith"));
	assertEquals(new HashSet<Object>(Arrays.asList("math")), startingWithA.get("amartin"));
    }

    @Test
    public void searchGroups() {
	// the group without an activity is left out
	assertEquals(Arrays.asList("math", "phys"), names(ObjectClass.GROUP, null));
	// math has GROUPE_ID 1 but GROUP_ID 1001, and the Uid uses GROUP_ID; ACTIVITE and DISCIPLINE
	// come back as labels reached through ACTIVITE_ID.
	ConnectorObject math = search(ObjectClass.GROUP, FilterBuilder.equalTo(new Name("math"))).get(0);
	assertEquals("1001", math.getUid().getUidValue());
	assertEquals("ann", value(math, "RESP_ADMIN"));
	assertEquals("Research", value(math, "ACTIVITE"));
	assertEquals("Maths", value(math, "DISCIPLINE"));
	assertEquals(Arrays.asList("phys"), names(ObjectClass.GROUP, FilterBuilder.equalTo(new Uid("1002"))));
	// bob is RESP_ADMIN of phys and of the group without an activity, yet only phys comes back.
	assertEquals(Arrays.asList("phys"),
		names(ObjectClass.GROUP, FilterBuilder.equalTo(AttributeBuilder.build("RESP_ADMIN", "bob"))));
	assertEquals(Arrays.asList("phys"), names(ObjectClass.GROUP, FilterBuilder.startsWith(new Name("ph"))));
	assertEquals(Arrays.asList("math"), names(ObjectClass.GROUP, FilterBuilder.endsWith(new Name("th"))));
	// Both names contain h, so contains must match in the middle of a name as well as at its end.
	assertEquals(Arrays.asList("math", "phys"), names(ObjectClass.GROUP, FilterBuilder.contains(new Name("h"))));
    }

    @Test
    public void searchLabs() {
	// the deleted lab is left out
	assertEquals(Arrays.asList("LMA", "LPH"), names(LABO, null));
	// A lab's Uid is its CODE and its Name is NOMCOURT.
	ConnectorObject lma = search(LABO, FilterBuilder.equalTo(new Uid("L01"))).get(0);
	assertEquals("LMA", lma.getName().getNameValue());
	// The director's name and mail come from DIRECTEUR through LABO_ID, while sector, discipline
	// and group come back as labels.
	assertEquals("Curie", value(lma, "DIRECTEUR_NOM"));
	assertEquals("mc@lab", value(lma, "DIRECTEUR_EMAIL"));
	assertEquals("Sciences", value(lma, "SECTEUR"));
	assertEquals("Maths", value(lma, "DISCIPLINE"));
	assertEquals("math", value(lma, "GROUPE"));
	assertEquals("UMR 1", value(lma, "UNITE"));
	ConnectorObject lph = search(LABO, FilterBuilder.equalTo(new Name("LPH"))).get(0);
	// LPH has no director or group row, yet it is returned, with null for those attributes.
	assertNull(value(lph, "DIRECTEUR_NOM"));
	assertNull(value(lph, "GROUPE"));
	// Even an exact Uid match on the deleted lab returns nothing.
	assertTrue(search(LABO, FilterBuilder.equalTo(new Uid("L03"))).isEmpty());
	// Phys is matched inside the long name Physics lab, in the same case as stored.
	assertEquals(Arrays.asList("LPH"),
		names(LABO, FilterBuilder.contains(AttributeBuilder.build("NOMLONG", "Phys"))));
    }

    @Test
    public void refusesAttributeNameThatIsNotAColumn() {
	try {
	    // The attribute name carries SQL text, and the connector must reject it with
	    // IllegalArgumentException instead of running a query.
	    search(ObjectClass.ACCOUNT, FilterBuilder.equalTo(AttributeBuilder.build("NOM=NOM OR 1", "1")));
	    fail("an attribute name that is no column was put into the SQL");
	} catch (IllegalArgumentException e) {
	    // refused before any query runs
	}
    }

    @Test
    public void krb5CmdSuccess() {
	// The result follows the is_success field of the JSON reply: true gives true, false gives
	// false.
	assertTrue(Util.isKrb5CmdSuccess("{\"is_success\": true, \"message\": \"created\"}"));
	assertFalse(Util.isKrb5CmdSuccess("{\"is_success\": false, \"message\": \"exists\"}"));
    }
}
