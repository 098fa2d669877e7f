/*
 * Exercises the web cluster connector end to end on the local machine. setUp installs the host
 * scripts, deletes and recreates the test sites with the site scripts, then builds one shared
 * facade. Each test calls the facade and checks the result against the system itself through
 * run(), which executes commands such as id, getent and usermod and returns their trimmed output.
 * The create, delete and update tests each call once with SIMULATE and once without, to prove that
 * a simulated call changes nothing. Sites are removed both before they are created and after the
 * class has run.
 */
package fr.seltatix.openicf.connectors.ccwebcluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.identityconnectors.common.IOUtil;
import org.identityconnectors.framework.api.ConnectorFacade;
import org.identityconnectors.framework.api.ConnectorFacadeFactory;
import org.identityconnectors.framework.common.exceptions.AlreadyExistsException;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.UnknownUidException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.OperationOptionsBuilder;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.Filter;
import org.identityconnectors.framework.common.objects.filter.FilterBuilder;
import org.identityconnectors.solaris.SolarisConfiguration;
import org.identityconnectors.test.common.TestHelpers;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the connector through the framework on this machine, standing in for the web cluster host
 * once the host's scripts are installed (stubs/solaris/host/install.sh; needs root).
 */
public class CCwebclusterConnectorTests {

    /**
     * Every login the class may create. removeSites deletes each one, including wbcreate, which
     * only createSimulatedThenReal creates.
     */
    private static final String[] SITES = { "wbsearch1", "wbsearch2", "wbdelete", "wbcreate" };

    /**
     * Options carrying the connector's simulate flag set to true. Passing null options instead
     * performs the real operation, and each test compares the two.
     */
    private static final OperationOptions SIMULATE = new OperationOptionsBuilder().setOption(CCwebclusterConnector.OPTION_SIMULATE, true).build();

    /**
     * Shared by all tests and built once in setUp, after the sites exist.
     */
    private static ConnectorFacade facade;

    @BeforeClass
    public static void setUp() throws Exception {
        // The script path is resolved against the working directory, so the tests must run from
        // the module directory.
        run("/bin/sh", new File("../stubs/solaris/host/install.sh").getAbsolutePath());
        // Deleting before creating gives every run the same starting state, even if an earlier run
        // stopped before its cleanup.
        removeSites();
        // wbcreate is left out here because createSimulatedThenReal requires that it does not
        // exist yet.
        for (String site : new String[] { "wbsearch1", "wbsearch2", "wbdelete" }) {
            run("/soft/admin/scripts/createWebSite.bash", "www." + site + ".example", "10G", site, site + "@example.org");
        }
        // The facade is built from the default values of a fresh SolarisConfiguration through the
        // framework's test configuration.
        facade = ConnectorFacadeFactory.getInstance().newInstance(TestHelpers.createTestConfiguration(CCwebclusterConnector.class, new SolarisConfiguration()));
    }

    @AfterClass
    public static void removeSites() throws Exception {
        for (String site : SITES) {
            run("/soft/admin/scripts/deleteWebSite.bash", site);
        }
    }

    @Test
    public void testTest() {
        facade.test();
    }

    @Test
    public void searchAllWebUsers() throws Exception {
        // Keyed by login. search(null) returns every account the connector reports.
        Map<String, ConnectorObject> found = new HashMap<String, ConnectorObject>();
        for (ConnectorObject object : search(null)) {
            found.put(object.getName().getNameValue(), object);
        }
        assertTrue(found.containsKey("wbsearch2"));
        assertFalse("not a web user", found.containsKey("root"));
        ConnectorObject user = found.get("wbsearch1");
        // The Uid is the numeric unix uid as text, compared with the trimmed output of id -u.
        assertEquals(run("id", "-u", "wbsearch1"), user.getUid().getUidValue());
        assertEquals("www.wbsearch1.example webmaster", value(user, CCwebclusterUser.USER_NAME));
        assertEquals("/sites/wbsearch1", value(user, CCwebclusterUser.USER_HOME));
        assertEquals("/bin/bash", value(user, CCwebclusterUser.USER_SHELL));
        assertEquals(run("id", "-g", "wbsearch1"), value(user, CCwebclusterUser.USER_GID));
        assertEquals("wbsearch1@example.org", value(user, CCwebclusterUser.ADMIN_EMAIL));
        assertEquals("www.wbsearch1.example", value(user, CCwebclusterUser.SERVER_NAME));
        assertEquals("10G", value(user, CCwebclusterUser.QUOTA));
    }

    @Test
    public void searchByName() throws Exception {
        List<ConnectorObject> found = search(FilterBuilder.equalTo(new Name("wbsearch2")));
        assertEquals(1, found.size());
        assertEquals("www.wbsearch2.example", value(found.get(0), CCwebclusterUser.SERVER_NAME));
        // An empty shell field, the default shell, is a valid passwd entry.
        run("usermod", "-s", "", "wbsearch2");
        // The finally block restores /bin/bash even when an assertion fails, so wbsearch2's passwd
        // entry is back in its created state for the other tests.
        try {
            found = search(FilterBuilder.equalTo(new Name("wbsearch2")));
            assertEquals(1, found.size());
            assertEquals("", value(found.get(0), CCwebclusterUser.USER_SHELL));
        } finally {
            run("usermod", "-s", "/bin/bash", "wbsearch2");
        }
    }

    @Test
    public void resolveUsername() throws Exception {
        // resolveUsername must return the same numeric Uid that search reports. root exists but is
        // not a web user and wbunknown does not exist; both must give UnknownUidException.
        assertEquals(new Uid(run("id", "-u", "wbsearch1")), facade.resolveUsername(ObjectClass.ACCOUNT, "wbsearch1", null));
        for (String notWebUser : new String[] { "root", "wbunknown" }) {
            try {
                facade.resolveUsername(ObjectClass.ACCOUNT, notWebUser, null);
                fail(notWebUser);
            } catch (UnknownUidException e) {
                // expected
            }
        }
    }

    @Test
    public void createSimulatedThenReal() throws Exception {
        Set<Attribute> attributes = site("wbcreate", "wbcreate@example.org");
        attributes.add(AttributeBuilder.build(CCwebclusterUser.SERVER_NAME, "www.create.example"));
        attributes.add(AttributeBuilder.build(CCwebclusterUser.QUOTA, "2G"));
        // The simulated create must still return a Uid, while getent passwd prints nothing for
        // wbcreate.
        Uid simulated = facade.create(ObjectClass.ACCOUNT, attributes, SIMULATE);
        assertEquals("simulation creates nothing", "", run("getent", "passwd", "wbcreate"));
        // The real create must return that same Uid, so the simulation predicts it without
        // creating the account.
        assertEquals(simulated, facade.create(ObjectClass.ACCOUNT, attributes, null));
        ConnectorObject created = search(FilterBuilder.equalTo(new Name("wbcreate"))).get(0);
        assertEquals(simulated, created.getUid());
        assertEquals("wbcreate@example.org", value(created, CCwebclusterUser.ADMIN_EMAIL));
        assertEquals("www.create.example", value(created, CCwebclusterUser.SERVER_NAME));
        assertEquals("2G", value(created, CCwebclusterUser.QUOTA));
    }

    @Test
    public void createRefused() {
        Set<Attribute> noEmail = site("wbrefused", null);
        Set<Attribute> noName = site(null, "wbrefused@example.org");
        // AlreadyExistsException is caught before ConnectorException because it is a subclass of
        // it. Only the set naming the existing wbsearch1 may raise it; the sets missing a name or
        // an email must fail with another ConnectorException. A create that succeeds reaches
        // fail(), whose AssertionError neither catch takes.
        for (Set<Attribute> attributes : new Set[] { noEmail, noName, site("wbsearch1", "other@example.org") }) {
            try {
                facade.create(ObjectClass.ACCOUNT, attributes, null);
                fail(attributes.toString());
            } catch (AlreadyExistsException e) {
                assertTrue(attributes.toString(), attributes.contains(new Name("wbsearch1")));
            } catch (ConnectorException e) {
                assertFalse(e.getMessage(), attributes.contains(new Name("wbsearch1")));
            }
        }
    }

    @Test
    public void deleteSite() throws Exception {
        // The account is addressed by its numeric uid, which is read before the account goes away.
        Uid uid = new Uid(run("id", "-u", "wbdelete"));
        // The simulated delete must leave the account searchable.
        facade.delete(ObjectClass.ACCOUNT, uid, SIMULATE);
        assertEquals(1, search(FilterBuilder.equalTo(new Name("wbdelete"))).size());
        facade.delete(ObjectClass.ACCOUNT, uid, null);
        assertEquals(0, search(FilterBuilder.equalTo(new Name("wbdelete"))).size());
        // Besides the account, the real delete must remove the site's configuration file and its
        // line in the quota file.
        assertFalse(new File("/sites/conf/wbdelete.conf").exists());
        assertFalse(new String(Files.readAllBytes(Paths.get("/vol0/etc/quotas")), StandardCharsets.UTF_8).contains("wbdelete"));
        // A second delete of the same uid must report UnknownUidException.
        try {
            facade.delete(ObjectClass.ACCOUNT, uid, null);
            fail("deleted twice");
        } catch (UnknownUidException e) {
            // expected
        }
    }

    @Test
    public void updatePassword() throws Exception {
        Uid uid = new Uid(run("id", "-u", "wbsearch2"));
        // The quote and the backslash check that the password reaches the host unaltered by any
        // quoting along the way.
        String password = "it's a \\secret";
        assertEquals(uid, facade.update(ObjectClass.ACCOUNT, uid, password(password), null));
        // Field 1 of the shadow entry is the password hash.
        String hash = run("getent", "shadow", "wbsearch2").split(":")[1];
        // crypt with the stored hash as salt returns that hash when the password matches, which
        // proves the password was set exactly as given.
        assertEquals(hash, run("perl", "-e", "print crypt($ARGV[0], $ARGV[1])", password, hash));
        // A simulated password change must leave the hash as it was.
        facade.update(ObjectClass.ACCOUNT, uid, password("simulated"), SIMULATE);
        assertEquals(hash, run("getent", "shadow", "wbsearch2").split(":")[1]);
        // An update with no attributes still returns the Uid and changes nothing.
        assertEquals(uid, facade.update(ObjectClass.ACCOUNT, uid, new HashSet<Attribute>(), null));
        assertEquals(hash, run("getent", "shadow", "wbsearch2").split(":")[1]);
        try {
            // site(null, ...) gives a set holding only ADMIN_EMAIL, which update must refuse with
            // UnsupportedOperationException.
            facade.update(ObjectClass.ACCOUNT, uid, new HashSet<Attribute>(site(null, "new@example.org")), null);
            fail("AdminEmail updated");
        } catch (UnsupportedOperationException e) {
            // expected
        }
    }

    /**
     * Wraps the password as a single PASSWORD attribute holding a plain String.
     */
    private static Set<Attribute> password(String password) {
        Set<Attribute> attributes = new HashSet<Attribute>();
        attributes.add(AttributeBuilder.build(CCwebclusterUser.PASSWORD, password));
        return attributes;
    }

    /**
     * Leaves out whichever argument is null, so createRefused can drop the name or the email.
     */
    private static Set<Attribute> site(String name, String adminEmail) {
        Set<Attribute> attributes = new HashSet<Attribute>();
        if (name != null) {
            attributes.add(new Name(name));
        }
        if (adminEmail != null) {
            attributes.add(AttributeBuilder.build(CCwebclusterUser.ADMIN_EMAIL, adminEmail));
        }
        return attributes;
    }

    /**
     * A null filter returns every account.
     */
    private static List<ConnectorObject> search(Filter filter) {
        return TestHelpers.searchToList(facade, ObjectClass.ACCOUNT, filter);
    }

    /**
     * Expects the attribute to be present with a String first value. searchByName relies on an
     * empty string coming back for an empty shell.
     */
    private static String value(ConnectorObject object, String attributeName) {
        return (String) object.getAttributeByName(attributeName).getValue().get(0);
    }

    /**
     * Runs the command without a shell, so each argument, such as the password in updatePassword,
     * is passed as it is.
     */
    private static String run(String... command) throws IOException, InterruptedException {
        // stderr is merged into the output, so an error message comes back as the result. The exit
        // status is never looked at.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The whole output is read before waitFor, so a process that writes more than the pipe
        // buffer holds cannot block.
        String output = IOUtil.readerToString(new java.io.InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        process.waitFor();
        // Trimming drops the trailing newline, so the output of id -u compares equal to a Uid
        // value.
        return output.trim();
    }
}
