/*
 * Checks each operation of the computing connector through the facade from ComputingStandIns, then
 * verifies the effect through a connector search, direct SQL on the UDB via s.query, remctl
 * commands sent by a client of its own, and the CSV text. setUp starts the servers once for the
 * class and tearDown stops them, so all tests share one data set and change it: carol and dave are
 * created, frank and gina updated, hank and ivan deleted. Expected values follow from the rows
 * inserted in ComputingStandIns; for example, uid 4002 is bob because uids run from 4001 upward in
 * login order.
 */
package fr.seltatix.openicf.connectors.computing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.seltatix.openicf.connectors.remctl.RemctlConnector;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eyrie.remctl.client.RemctlClient;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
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
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.Filter;
import org.identityconnectors.framework.common.objects.filter.FilterBuilder;
import org.identityconnectors.test.common.ToListResultsHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The operations of the computing connector, run through the framework against the remctl stand-in, the UDB in H2 and
 * the CSV file.
 */
public class ComputingConnectorTests {

	/**
	 * Object class for labs. Its Uid is the lab CODE and its Name the NOMCOURT, as testAndResolve
	 * and searchGroupsAndLabs show.
	 */
	private static final ObjectClass LABO = new ObjectClass(ComputingConnector.OBJECTTYPE_LABO);
	private static ComputingStandIns s;
	/**
	 * A separate client to the same remctl server, used to read NIS, Kerberos and PTS state
	 * directly rather than through the connector.
	 */
	private static RemctlClient remctl;

	@BeforeClass
	public static void setUp() throws Exception {
		s = ComputingStandIns.start();
		remctl = RemctlConnector.buildRemctlClient("127.0.0.1", s.remctl.getPort(), null, null, null);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		s.stop();
	}

	/**
	 * Collects every object the search returns and passes the options, such as validate, on to the
	 * facade.
	 */
	private static List<ConnectorObject> search(ObjectClass oc, Filter filter, OperationOptions options) {
		ToListResultsHandler handler = new ToListResultsHandler();
		s.facade.search(oc, filter, handler, options);
		return handler.getObjects();
	}

	private static List<String> names(ObjectClass oc, Filter filter) {
		List<String> names = new ArrayList<String>();
		for(ConnectorObject o : search(oc, filter, null)) {
			names.add(o.getName().getNameValue());
		}
		return names;
	}

	/**
	 * Returns null when no account matches, which expireAndDelete uses to prove that an account
	 * was deleted.
	 */
	private static ConnectorObject account(String login) {
		List<ConnectorObject> found = search(ObjectClass.ACCOUNT, FilterBuilder.equalTo(new Name(login)), null);
		return found.isEmpty() ? null : found.get(0);
	}

	private static Object value(ConnectorObject o, String attribute) {
		Attribute a = o.getAttributeByName(attribute);
		// A single value is unwrapped, so one group comes back as the String physics while two
		// come back as a List. A missing attribute gives null.
		return a == null ? null : a.getValue().size() == 1 ? a.getValue().get(0) : a.getValue();
	}

	/**
	 * Takes name and value pairs, so the argument count must be even. A List value becomes a
	 * multi-valued attribute and anything else a single value.
	 */
	private static Set<Attribute> attrs(Object... namesAndValues) {
		Set<Attribute> set = new HashSet<Attribute>();
		for(int i = 0; i < namesAndValues.length; i += 2) {
			Object v = namesAndValues[i + 1];
			set.add(v instanceof List ? AttributeBuilder.build((String) namesAndValues[i], (List<?>) v)
			                         : AttributeBuilder.build((String) namesAndValues[i], v));
		}
		return set;
	}

	/**
	 * Options with one boolean flag set to true, such as validate or force.
	 */
	private static OperationOptions option(String name) {
		return new OperationOptionsBuilder().setOption(name, true).build();
	}

	@Test
	public void testAndResolve() {
		s.facade.test();
		// LCB resolves to its CODE U102. OLD has FLAG_SUPP 1 in its LABO row, so it counts as
		// deleted and must give UnknownUidException.
		assertEquals("U102", s.facade.resolveUsername(LABO, "LCB", null).getUidValue());
		try {
			s.facade.resolveUsername(LABO, "OLD", null);
			fail("a deleted lab resolves");
		} catch(UnknownUidException e) {
			// good
		}
	}

	@Test
	public void searchAccounts() {
		List<String> all = names(ObjectClass.ACCOUNT, null);
		assertTrue(all.containsAll(Arrays.asList("alice", "bob", "erin")));
		assertFalse("uid out of range", all.contains("nobody"));
		assertEquals(Arrays.asList("alice"), names(ObjectClass.ACCOUNT, FilterBuilder.startsWith(new Name("al"))));
		// 4002 is bob's USER_ID, since ComputingStandIns gives uids from 4001 upward in login
		// order.
		assertEquals(Arrays.asList("bob"), names(ObjectClass.ACCOUNT, FilterBuilder.equalTo(new Uid("4002"))));

		ConnectorObject alice = account("alice");
		assertEquals("4001", alice.getUid().getUidValue());
		// UDB
		assertEquals("Martin", value(alice, "NOM"));
		assertEquals("Alice", value(alice, "PRENOM"));
		assertEquals("LPA", value(alice, "NOMCOURT"));
		// ACCOUNT_ID is the UDB row id, which is distinct from the unix uid 4001.
		assertEquals("1", value(alice, "ACCOUNT_ID"));
		// the CSV file overrides the UDB EMAIL, NIS gives the groups (main first, gid out of range left out)
		assertEquals("alice@csv.example", value(alice, "EMAIL"));
		// physics is alice's main group and chem her second group, so physics comes first.
		assertEquals(Arrays.asList("physics", "chem"), value(alice, PredefinedAttributes.GROUPS_NAME));
		// AFS, Kerberos, Coloss
		assertEquals("/afs/example.org/home/alice", value(alice, "HOMEPATH"));
		// Types matter to assertEquals here: HOMEQUOTA must come back as a Long and HOMEUSED as an
		// Integer.
		assertEquals(200000L, value(alice, "HOMEQUOTA"));
		assertEquals(25, value(alice, "HOMEUSED"));
		assertEquals("2030-06-30T00:00Z", value(alice, "EXPIRATIONDATE"));
		assertEquals("2027-01-31T00:00Z", value(alice, OperationalAttributes.PASSWORD_EXPIRATION_DATE_NAME));
		assertEquals("2024-05-01T10:00Z", value(alice, PredefinedAttributes.LAST_LOGIN_DATE_NAME));

		ConnectorObject bob = account("bob");
		// bob has no CSV row, so his UDB email stays.
		assertEquals("bob@udb.example", value(bob, "EMAIL"));
		assertEquals("never", value(bob, PredefinedAttributes.LAST_LOGIN_DATE_NAME));
		// Without the validate option, the validation attribute is absent.
		assertNull(value(bob, ComputingObject.ATTR_VALIDATION_ERRORS));

		// validate: bob's principal expired while his main group is not expuser
		for(ConnectorObject o : search(ObjectClass.ACCOUNT, null, option("validate"))) {
			// With validate, every account carries the attribute, and only bob must have exactly
			// one error.
			List<Object> errors = o.getAttributeByName(ComputingObject.ATTR_VALIDATION_ERRORS).getValue();
			assertEquals(o.getName().getNameValue(), o.getName().getNameValue().equals("bob") ? 1 : 0, errors.size());
		}
	}

	@Test
	public void searchGroupsAndLabs() {
		ObjectClass g = ObjectClass.GROUP;
		// virtual groups left out
		assertEquals(new HashSet<String>(Arrays.asList("physics", "chem", "bio")), new HashSet<String>(names(g, null)));
		// The group Uid is the unix GROUP_ID 1001, not the row id 1. ACTIVITE and DISCIPLINE are
		// reached from the group's ACTIVITE_ID 1.
		ConnectorObject physics = search(g, FilterBuilder.equalTo(new Name("physics")), null).get(0);
		assertEquals("1001", physics.getUid().getUidValue());
		assertEquals("Curie", value(physics, "RESP_ADMIN"));
		assertEquals("Recherche", value(physics, "ACTIVITE"));
		assertEquals("Physique", value(physics, "DISCIPLINE"));
		assertEquals(Arrays.asList("chem"), names(g, FilterBuilder.equalTo(new Uid("1002"))));
		// These filters run in the connector itself, since ComputingStandIns turns off the
		// framework's filtering. Each kind of match is tried on Name and on ordinary attributes.
		assertEquals(Arrays.asList("chem"), names(g, FilterBuilder.startsWith(new Name("ch"))));
		assertEquals(Arrays.asList("physics"), names(g, FilterBuilder.endsWith(new Name("ics"))));
		assertEquals(Arrays.asList("bio"), names(g, FilterBuilder.contains(new Name("io"))));
		assertEquals(Arrays.asList("chem"), names(g, FilterBuilder.equalTo(AttributeBuilder.build("WEB",
		                                                                                  "http://chem.example"))));
		assertEquals(Arrays.asList("chem"), names(g, FilterBuilder.startsWith(AttributeBuilder.build("RESP_ADMIN", "Lav"))));

		// deleted labs left out; the uid is the CODE
		assertEquals(new HashSet<String>(Arrays.asList("LPA", "LCB")), new HashSet<String>(names(LABO, null)));
		// U101 is LPA's CODE. Its GROUPE and SECTEUR come from GROUPE_ID 1 and SECTEUR_ID 1 in its
		// row.
		ConnectorObject lpa = search(LABO, FilterBuilder.equalTo(new Uid("U101")), null).get(0);
		assertEquals("LPA", lpa.getName().getNameValue());
		assertEquals("Curie", value(lpa, "DIRECTEUR_NOM"));
		assertEquals("Nord", value(lpa, "SECTEUR"));
		assertEquals("physics", value(lpa, "GROUPE"));
		assertEquals(Arrays.asList("LCB"), names(LABO, FilterBuilder.equalTo(new Name("LCB"))));
		assertEquals(Arrays.asList("LCB"), names(LABO, FilterBuilder.contains(AttributeBuilder.build("NOMLONG", "chimie"))));
		// LPA's UNITE is UMR101 and LCB's is UMR102, so endsWith 101 picks LPA alone.
		assertEquals(Arrays.asList("LPA"), names(LABO, FilterBuilder.endsWith(AttributeBuilder.build("UNITE", "101"))));
	}

	@Test
	public void createAccount() throws Exception {
		// NOMCOURT is given as the lab CODE U102 and read back as the short name LCB.
		// EXPIRATIONDATE goes in as day/month/year and comes back as an ISO date at midnight UTC.
		Uid uid = s.facade.create(ObjectClass.ACCOUNT, attrs(Name.NAME, "carol", "NOM", "Lefèvre", "PRENOM", "Carol",
		                                                     "NOMCOURT", "U102", PredefinedAttributes.GROUPS_NAME,
		                                                     Arrays.asList("chem", "bio"), "EMAIL", "carol@example.org",
		                                                     "EXPIRATIONDATE", "31/12/2030"), null);
		ConnectorObject carol = account("carol");
		assertEquals(uid, carol.getUid());
		assertEquals("Lefèvre", value(carol, "NOM"));
		assertEquals("LCB", value(carol, "NOMCOURT"));
		assertEquals("carol@example.org", value(carol, "EMAIL"));
		// The first group in the request, chem, becomes the main group, which the SQL below checks
		// by ordering on ISUSERMAINGROUP.
		assertEquals(Arrays.asList("chem", "bio"), value(carol, PredefinedAttributes.GROUPS_NAME));
		assertEquals("/afs/example.org/home/carol", value(carol, "HOMEPATH"));
		assertEquals("2030-12-31T00:00Z", value(carol, "EXPIRATIONDATE"));
		// The NIS full name must be written without the accent in Lefèvre.
		assertTrue(remctl.execute("getnisuser", "carol").getStdOut().contains(":Carol Lefevre:"));
		// The CSV row holds the quoted uid, an empty name field and the quoted email.
		assertTrue(s.csvText().contains("\"" + uid.getUidValue() + "\",,\"carol@example.org\""));
		assertEquals("chem", s.query("SELECT g.GROUPE FROM RELATIONS_AG r, GROUPES g, ACCOUNTS a WHERE r.GROUPE_ID ="
		                             + " g.GROUPE_ID AND r.ACCOUNT_ID = a.ACCOUNT_ID AND a.LOGIN = ? ORDER BY"
		                             + " r.ISUSERMAINGROUP DESC, g.GROUPE", "carol").split(",")[0]);

		// a mailuser account is taken over: same ACCOUNT_ID, a unix uid, its groups replaced
		uid = s.facade.create(ObjectClass.ACCOUNT, attrs(Name.NAME, "dave", "NOM", "Petit", "PRENOM", "Dave",
		                                                 "NOMCOURT", "U101", PredefinedAttributes.GROUPS_NAME,
		                                                 Arrays.asList("physics")), null);
		// dave's row 7 had USER_ID 0 and only the mailuser group. The create must keep ACCOUNT_ID
		// 7, set USER_ID to the new uid and leave physics as the only group; a second group would
		// show up comma-joined in s.query's result.
		ConnectorObject dave = account("dave");
		assertEquals("7", value(dave, "ACCOUNT_ID"));
		assertEquals(uid.getUidValue(), s.query("SELECT USER_ID FROM ACCOUNTS WHERE LOGIN = ?", "dave"));
		assertEquals("physics", s.query("SELECT g.GROUPE FROM RELATIONS_AG r, GROUPES g WHERE r.GROUPE_ID ="
		                                + " g.GROUPE_ID AND r.ACCOUNT_ID = 7"));
		// With one group, value() gives a String, not a List.
		assertEquals("physics", value(dave, PredefinedAttributes.GROUPS_NAME));
	}

	@Test
	public void createRollsBack() throws Exception {
		// A missing NOMCOURT must be refused with a message that names it.
		try {
			s.facade.create(ObjectClass.ACCOUNT, attrs(Name.NAME, "x", "NOM", "X", "PRENOM", "X",
			                                           PredefinedAttributes.GROUPS_NAME, Arrays.asList("bio")), null);
			fail("created without NOMCOURT");
		} catch(ConnectorException e) {
			assertTrue(e.getMessage().contains("NOMCOURT is missing"));
		}
		// erin is already in NIS: the last step fails, the UDB, CSV, Kerberos, PTS and AFS steps are undone
		try {
			s.facade.create(ObjectClass.ACCOUNT, attrs(Name.NAME, "erin", "NOM", "Nis", "PRENOM", "Erin", "NOMCOURT",
			                                           "U101", PredefinedAttributes.GROUPS_NAME,
			                                           Arrays.asList("physics"), "EMAIL", "erin@example.org"), null);
			fail("erin created twice in NIS");
		} catch(ConnectorException e) {
			assertTrue(e.getMessage().contains("already exists"));
		}
		// Each check confirms one undone step: no UDB row, no CSV line, no expiration date or home
		// path on the object, and a PTS delete that returns a non-zero status.
		assertEquals("", s.query("SELECT ACCOUNT_ID FROM ACCOUNTS WHERE LOGIN = ?", "erin"));
		assertFalse(s.csvText().contains("erin"));
		// erin must still be found, since value() would throw on a null object.
		ConnectorObject erin = account("erin");
		assertNull(value(erin, "EXPIRATIONDATE"));
		assertNull(value(erin, "HOMEPATH"));
		assertNotEquals(0, remctl.executeAllowAnyStatus("logond", "pts", "-deleteuser", "-user", "erin").getStatus());
	}

	@Test
	public void updateAccount() throws Exception {
		// 4003 is frank. The new names must also reach the NIS full name.
		s.facade.update(ObjectClass.ACCOUNT, new Uid("4003"), attrs("NOM", "Roux-Vert", "PRENOM", "Frank",
		                                                            "EXPIRATIONDATE", "15/03/2031"), null);
		ConnectorObject frank = account("frank");
		assertEquals("Roux-Vert", value(frank, "NOM"));
		assertEquals("2031-03-15T00:00Z", value(frank, "EXPIRATIONDATE"));
		assertTrue(remctl.execute("getnisuser", "frank").getStdOut().contains(":Frank Roux-Vert:"));

		// an unknown group undoes the lab change too
		Uid gina = new Uid("4004");
		try {
			// geology is not a group, so the whole update fails and gina's lab must still be LPA.
			s.facade.update(ObjectClass.ACCOUNT, gina, attrs("NOMCOURT", "U102", PredefinedAttributes.GROUPS_NAME,
			                                                 Arrays.asList("chem", "geology")), null);
			fail("unknown group accepted");
		} catch(ConnectorException e) {
			assertEquals("LPA", value(account("gina"), "NOMCOURT"));
		}
		// On the valid retry, gina moves to lab LCB, chem becomes her main group and bio replaces
		// physics.
		s.facade.update(ObjectClass.ACCOUNT, gina, attrs("NOMCOURT", "U102", PredefinedAttributes.GROUPS_NAME,
		                                                 Arrays.asList("chem", "bio")), null);
		ConnectorObject o = account("gina");
		assertEquals("LCB", value(o, "NOMCOURT"));
		assertEquals(Arrays.asList("chem", "bio"), value(o, PredefinedAttributes.GROUPS_NAME));
		// ACCOUNT_ID 4 is gina's UDB row.
		assertEquals("chem", s.query("SELECT g.GROUPE FROM RELATIONS_AG r, GROUPES g WHERE r.GROUPE_ID = g.GROUPE_ID"
		                             + " AND r.ACCOUNT_ID = 4 AND r.ISUSERMAINGROUP = 1"));
	}

	@Test
	public void expireAndDelete() throws Exception {
		// 4005 is hank, with ACCOUNT_ID 5, who has not been expired yet.
		Uid hank = new Uid("4005");
		OperationOptions none = new OperationOptionsBuilder().build();
		try {
			// A plain delete requires the account to be expired first.
			s.facade.delete(ObjectClass.ACCOUNT, hank, none);
			fail("deleted before it expired");
		} catch(ConnectorException e) {
			assertTrue(e.getMessage().contains("not been marked as expired"));
		}
		// Expiring makes expuser the main group and sets the expiration date to today at midnight.
		s.facade.update(ObjectClass.ACCOUNT, hank, attrs("EXPIRED", true), null);
		ConnectorObject o = account("hank");
		assertEquals("expuser", ((List<?>) o.getAttributeByName(PredefinedAttributes.GROUPS_NAME).getValue()).get(0));
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// The expected day is formatted in the JVM's default time zone.
		assertEquals(day.format(new Date()) + "T00:00Z", value(o, "EXPIRATIONDATE"));
		assertEquals("expuser", s.query("SELECT g.GROUPE FROM RELATIONS_AG r, GROUPES g WHERE r.GROUPE_ID ="
		                                + " g.GROUPE_ID AND r.ACCOUNT_ID = 5 AND r.ISUSERMAINGROUP = 1"));
		try {
			// Expiring the same account twice is refused.
			s.facade.update(ObjectClass.ACCOUNT, hank, attrs("EXPIRED", true), null);
			fail("expired twice");
		} catch(ConnectorException e) {
			assertTrue(e.getMessage().contains("already expired"));
		}

		s.facade.delete(ObjectClass.ACCOUNT, hank, none);
		// ivan, uid 4006, was never expired, and the force option lets the delete go ahead anyway.
		s.facade.delete(ObjectClass.ACCOUNT, new Uid("4006"), option("force"));
		// For both accounts, the object, the UDB row, the Kerberos principal and the PTS entry
		// must be gone; the remctl checks show this by a non-zero status.
		for(String login : new String[] { "hank", "ivan" }) {
			assertNull(login, account(login));
			assertEquals("", s.query("SELECT ACCOUNT_ID FROM ACCOUNTS WHERE LOGIN = ?", login));
			assertNotEquals(0, remctl.executeAllowAnyStatus("kadmin-logon", "get-standard-user", login).getStatus());
			assertNotEquals(0, remctl.executeAllowAnyStatus("logond", "examine", login).getStatus());
		}
		// hank had a CSV row from setup, and it must be removed too.
		assertFalse(s.csvText().contains("hank"));
	}
}
