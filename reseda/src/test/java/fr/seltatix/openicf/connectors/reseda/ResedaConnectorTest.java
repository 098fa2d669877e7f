/*
 * Exercises the RESEDA connector through a framework facade against a ResedaServer seeded from
 * reseda-seed.json. Covered are test and schema, filtered account searches, sorting and cookie
 * paging, structure search, username resolution and sync tokens. newFacade switches off the
 * framework's filtered results handler, so each expected name list shows only what the connector's
 * own filtering returned. names keeps the order of the results, while users sorts them so that
 * assertions do not depend on server order.
 */
package fr.seltatix.openicf.connectors.reseda;

import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.identityconnectors.framework.api.APIConfiguration;
import org.identityconnectors.framework.api.ConnectorFacade;
import org.identityconnectors.framework.api.ConnectorFacadeFactory;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.UnknownUidException;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.OperationOptionsBuilder;
import org.identityconnectors.framework.common.objects.SearchResult;
import org.identityconnectors.framework.common.objects.SortKey;
import org.identityconnectors.framework.common.objects.SyncDelta;
import org.identityconnectors.framework.common.objects.SyncDeltaType;
import org.identityconnectors.framework.common.objects.SyncToken;
import org.identityconnectors.framework.common.objects.filter.Filter;
import org.identityconnectors.framework.common.objects.filter.FilterBuilder;
import org.identityconnectors.test.common.TestHelpers;
import org.identityconnectors.test.common.ToListResultsHandler;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.reseda.ResedaServer;

/**
 * Runs the connector operations through the framework against the RESEDA stand-in seeded with reseda-seed.json.
 */
public class ResedaConnectorTest {

    /**
     * Object class built from the connector's own structure type constant; the structure search
     * and sync tests use it.
     */
    private static final ObjectClass STRUCTURE = new ObjectClass(ResedaConnector.OBJECTTYPE_STRUCTURE);
    private static final OperationOptions NO_OPTIONS = new OperationOptionsBuilder().build();
    /**
     * Shared by all tests; it exists only after startService has learned the server port.
     */
    private static ConnectorFacade facade;

    @BeforeClass
    public static void startService() throws Exception {
        // Port 0 is passed and the port in use is taken from start's return value, which then goes
        // into the facade's address.
        int port = ResedaServer.start(0, Paths.get(ResedaConnectorTest.class.getResource("/reseda-seed.json").toURI()).toString());
        facade = newFacade("http://127.0.0.1:" + port);
    }

    @AfterClass
    public static void stopService() {
        ResedaServer.stop();
    }

    /**
     * Builds a facade for any address; testAndSchema also uses it to point at a closed port.
     */
    private static ConnectorFacade newFacade(String serviceAddress) {
        ResedaConfiguration configuration = new ResedaConfiguration();
        configuration.setServiceAddress(serviceAddress);
        APIConfiguration apiConfiguration = TestHelpers.createTestConfiguration(ResedaConnector.class, configuration);
        // the framework's in-memory filter is off, so only the connector's own query selects
        apiConfiguration.getResultsHandlerConfiguration().setEnableFilteredResultsHandler(false);
        return ConnectorFacadeFactory.getInstance().newInstance(apiConfiguration);
    }

    /**
     * Returns names in the order the handler received them, which searchUsersSortedAndPaged relies
     * on.
     */
    private static List<String> names(ObjectClass objectClass, Filter filter, OperationOptions options) {
        ToListResultsHandler handler = new ToListResultsHandler();
        facade.search(objectClass, filter, handler, options);
        List<String> names = new ArrayList<>();
        for (ConnectorObject object : handler.getObjects()) {
            names.add(object.getName().getNameValue());
        }
        return names;
    }

    private static List<String> users(Filter filter) {
        List<String> names = names(ObjectClass.ACCOUNT, filter, NO_OPTIONS);
        java.util.Collections.sort(names);
        return names;
    }

    /**
     * The token must be a String of the form 2024-03-01T12:00:00.000+0000 that lies within one
     * minute of the test's clock. Another value type fails the cast, and an unparsable string
     * throws ParseException.
     */
    private static void assertNow(SyncToken token) throws Exception {
        long time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse((String) token.getValue()).getTime();
        Assert.assertTrue(Math.abs(System.currentTimeMillis() - time) < 60000);
    }

    @Test
    public void testAndSchema() {
        facade.test();
        try {
            // Nothing is expected to listen on local port 1, so test() must fail with
            // ConnectorException.
            newFacade("http://127.0.0.1:1").test();
            Assert.fail("Expected a failure on a closed port");
        } catch (ConnectorException expected) {
            // good
        }
        Assert.assertNotNull(facade.schema().findObjectClassInfo(ObjectClass.ACCOUNT_NAME));
    }

    @Test
    public void searchUsersByAttributeFilters() {
        Assert.assertEquals("[jdoe]", users(FilterBuilder.equalTo(new Name("jdoe"))).toString());
        // bdoe, also "Doe", is deleted and never returned
        Assert.assertEquals("[jdoe]", users(FilterBuilder.equalTo(AttributeBuilder.build("sn", "Doe"))).toString());
        // startsWith, endsWith and contains each match one attribute value, and users sorts the
        // names, so the bracketed order says nothing about server order.
        Assert.assertEquals("[jdoe, jsmith]", users(FilterBuilder.startsWith(AttributeBuilder.build("givenname", "J"))).toString());
        Assert.assertEquals("[jsmith]", users(FilterBuilder.endsWith(AttributeBuilder.build("mail", ".net"))).toString());
        Assert.assertEquals("[jsmith]", users(FilterBuilder.contains(AttributeBuilder.build("sn", "mit"))).toString());
        // regex characters are matched literally
        Assert.assertEquals("[]", users(FilterBuilder.contains(AttributeBuilder.build("mail", "h.e"))).toString());
    }

    @Test
    public void searchUsersWithLogicalAndPresenceFilters() {
        Filter it = FilterBuilder.equalTo(AttributeBuilder.build("ou", "IT"));
        // Under and, only ajones is both in ou IT and has an sn starting with J.
        Assert.assertEquals("[ajones]", users(FilterBuilder.and(it, FilterBuilder.startsWith(AttributeBuilder.build("sn", "J")))).toString());
        // The nested or names three users but returns two, because bdoe is deleted.
        Assert.assertEquals("[jdoe, jsmith]", users(FilterBuilder.or(FilterBuilder.equalTo(new Name("jsmith")),
                FilterBuilder.or(FilterBuilder.equalTo(new Name("jdoe")), FilterBuilder.equalTo(new Name("bdoe"))))).toString());
        // The negation also leaves out deleted bdoe, so not only ranges over accounts that are not
        // deleted.
        Assert.assertEquals("[ajones, jsmith]", users(FilterBuilder.not(FilterBuilder.equalTo(AttributeBuilder.build("sn", "Doe")))).toString());
        Assert.assertEquals("[jdoe, jsmith]", users(FilterBuilder.present("mail")).toString());
        // The three live accounts split on mail: jdoe and jsmith have it, and ajones does not.
        Assert.assertEquals("[ajones]", users(FilterBuilder.not(FilterBuilder.present("mail"))).toString());
        // a mapped name tests its native field
        Assert.assertEquals("[ajones, jdoe, jsmith]", users(FilterBuilder.present("created")).toString());
        // Every live account has created set, so its negation is empty.
        Assert.assertEquals("[]", users(FilterBuilder.not(FilterBuilder.present("created"))).toString());
        try {
            // A null filter is refused with UnsupportedOperationException rather than returning
            // every account.
            users(null);
            Assert.fail("A search without filter must be refused");
        } catch (UnsupportedOperationException expected) {
            // good
        }
    }

    @Test
    public void searchUsersSortedAndPaged() {
        // Present on sn acts as a match-all filter over the three live accounts.
        Filter all = FilterBuilder.present("sn");
        // SortKey with false sorts in descending order, so by sn (Smith, Jones, Doe) the order is
        // jsmith, ajones, jdoe.
        OperationOptionsBuilder options = new OperationOptionsBuilder().setSortKeys(new SortKey("sn", false));
        Assert.assertEquals("[jsmith, ajones, jdoe]", names(ObjectClass.ACCOUNT, all, options.build()).toString());

        ToListResultsHandler handler = new ToListResultsHandler();
        // The options builder is reused, so the sort key stays set. A page size of 2 returns
        // jsmith and ajones plus a cookie.
        SearchResult result = facade.search(ObjectClass.ACCOUNT, all, handler, options.setPageSize(2).build());
        Assert.assertEquals(2, handler.getObjects().size());
        Assert.assertEquals("jsmith", handler.getObjects().get(0).getName().getNameValue());
        Assert.assertNotNull(result.getPagedResultsCookie());
        handler = new ToListResultsHandler();
        // Following the cookie returns only the last entry, jdoe, and a null SearchResult marks
        // that no page follows.
        result = facade.search(ObjectClass.ACCOUNT, all, handler, options.setPagedResultsCookie(result.getPagedResultsCookie()).build());
        Assert.assertEquals(1, handler.getObjects().size());
        Assert.assertEquals("jdoe", handler.getObjects().get(0).getName().getNameValue());
        Assert.assertNull(result);
        try {
            // setPagedResultsCookie replaces the earlier cookie, and a value the server never
            // issued must raise ConnectorException.
            names(ObjectClass.ACCOUNT, all, options.setPagedResultsCookie("unknown").build());
            Assert.fail("An unknown cookie must be refused");
        } catch (ConnectorException expected) {
            // good
        }
    }

    @Test
    public void searchStructuresOnlyActiveAndNotDeleted() {
        // The prefix search must return UMR101 alone among the seeded structures.
        Assert.assertEquals("[UMR101]", names(STRUCTURE, FilterBuilder.startsWith(new Name("UMR")), NO_OPTIONS).toString());
    }

    @Test
    public void resolveUsername() {
        // For jdoe, the resolved uid value equals the user name.
        Assert.assertEquals("jdoe", facade.resolveUsername(ObjectClass.ACCOUNT, "jdoe", NO_OPTIONS).getUidValue());
        // A deleted account, bdoe, resolves like an unknown one and must throw
        // UnknownUidException.
        for (String unknown : new String[] {"nobody", "bdoe"}) {
            try {
                facade.resolveUsername(ObjectClass.ACCOUNT, unknown, NO_OPTIONS);
                Assert.fail("Expected UnknownUidException for " + unknown);
            } catch (UnknownUidException expected) {
                // good
            }
        }
    }

    /**
     * next is a one-element array that carries out the token returned by sync, since the method
     * returns the deltas.
     */
    private static List<SyncDelta> sync(ObjectClass objectClass, String token, SyncToken[] next) {
        List<SyncDelta> deltas = new ArrayList<>();
        next[0] = facade.sync(objectClass, new SyncToken(token), deltas::add, NO_OPTIONS);
        return deltas;
    }

    @Test
    public void syncUsersAndStructures() throws Exception {
        SyncToken[] next = new SyncToken[1];
        // From 2024-01-01 two accounts changed: bdoe as DELETE and jdoe as CREATE_OR_UPDATE. The
        // loop checks each delta's type and uid without relying on their order.
        List<SyncDelta> deltas = sync(ObjectClass.ACCOUNT, "2024-01-01T00:00:00.000+0000", next);
        Assert.assertEquals(2, deltas.size());
        for (SyncDelta delta : deltas) {
            Assert.assertEquals(delta.getUid().getUidValue().equals("bdoe") ? SyncDeltaType.DELETE
                    : SyncDeltaType.CREATE_OR_UPDATE, delta.getDeltaType());
            Assert.assertTrue(delta.getUid().getUidValue().matches("bdoe|jdoe"));
        }
        // The token returned by sync must equal the first delta's token, and assertNow requires it
        // to be about the current time.
        Assert.assertEquals(deltas.get(0).getToken(), next[0]);
        assertNow(next[0]);

        // the dates that tell a deletion are read even when not requested
        deltas.clear();
        // From 2024-03-01T12:00 only bdoe's deletion is newer, even though only sn is requested.
        facade.sync(ObjectClass.ACCOUNT, new SyncToken("2024-03-01T12:00:00.000+0000"), deltas::add,
                new OperationOptionsBuilder().setAttributesToGet("sn").build());
        Assert.assertEquals(1, deltas.size());
        Assert.assertEquals("bdoe", deltas.get(0).getUid().getUidValue());
        Assert.assertEquals(SyncDeltaType.DELETE, deltas.get(0).getDeltaType());

        // Structure sync from 2024-03-01T09:00 returns only s3, as a deletion.
        deltas = sync(STRUCTURE, "2024-03-01T09:00:00.000+0000", next);
        Assert.assertEquals(1, deltas.size());
        Assert.assertEquals("s3", deltas.get(0).getUid().getUidValue());
        Assert.assertEquals(SyncDeltaType.DELETE, deltas.get(0).getDeltaType());

        // A token in the future yields no deltas, yet the next token is still the current time, as
        // is the token from getLatestSyncToken.
        Assert.assertTrue(sync(STRUCTURE, "2999-01-01T00:00:00.000+0000", next).isEmpty());
        assertNow(next[0]);
        assertNow(facade.getLatestSyncToken(ObjectClass.ACCOUNT));
    }
}
