/*
 * Starts the test service from a JSON seed before the tests and builds a framework facade on
 * ExampleConnector aimed at it. The tests then check search with filters, paging, read by uid,
 * username resolution, both ways of creating, update and delete end to end. Every test shares one
 * service and its data, so accounts created, updated or deleted by one test stay for the others.
 * None of the created names starts with "j", so the "j" searches see only seeded accounts.
 */
package fr.seltatix.openicf.connectors.jsonrest.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.seltatix.openicf.connectors.jsonrest.JsonRestConfiguration;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.identityconnectors.common.CollectionUtil;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.api.APIConfiguration;
import org.identityconnectors.framework.api.ConnectorFacade;
import org.identityconnectors.framework.api.ConnectorFacadeFactory;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.UnknownUidException;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.AttributeUtil;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.OperationOptionsBuilder;
import org.identityconnectors.framework.common.objects.SearchResult;
import org.identityconnectors.framework.common.objects.SortKey;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.Filter;
import org.identityconnectors.framework.common.objects.filter.FilterBuilder;
import org.identityconnectors.test.common.TestHelpers;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.reseda.ResedaServer;

/**
 * The example connector's operations, run through the framework against the stand-in service.
 */
public class ExampleConnectorTest {

  private static int port;
  private static ConnectorFacade facade;

  @BeforeClass
  public static void startService() throws Exception {
    // Port 0 is passed and the returned port is kept for newFacade. The seed file is found on the
    // test classpath.
    port = ResedaServer.start(0, Paths.get(ExampleConnectorTest.class.getResource("/jsonrest_seed.json").toURI()).toString());
    // The shared facade sends no authentication, since the configuration's default method is NONE.
    facade = newFacade(new JsonRestConfiguration());
  }

  @AfterClass
  public static void stopService() {
    ResedaServer.stop();
  }

  private static ConnectorFacade newFacade(JsonRestConfiguration configuration) {
    // The address is set here on any configuration given, so every facade reaches the same running
    // service.
    configuration.setServiceAddress("http://127.0.0.1:" + port);
    APIConfiguration apiConfig = TestHelpers.createTestConfiguration(ExampleConnector.class, configuration);
    // The service alone filters: results are not filtered again by the framework.
    apiConfig.getResultsHandlerConfiguration().setEnableFilteredResultsHandler(false);
    return ConnectorFacadeFactory.getInstance().newInstance(apiConfig);
  }

  /**
   * The one-cell array carries the SearchResult back to the caller beside the list of names. Names
   * are collected in the order the handler receives them.
   */
  private static List<String> names(Filter filter, OperationOptions options, SearchResult[] result) {
    List<String> names = new ArrayList<>();
    result[0] = facade.search(ObjectClass.ACCOUNT, filter, o -> names.add(o.getName().getNameValue()), options);
    return names;
  }

  @Test
  public void test() {
    facade.test();
  }

  @Test
  public void schema() {
    assertNotNull(facade.schema().findObjectClassInfo(ObjectClass.ACCOUNT_NAME));
  }

  @Test
  public void searchWithFilters() {
    Filter filter = FilterBuilder.and(FilterBuilder.startsWith(new Name("j")),
        FilterBuilder.endsWith(AttributeBuilder.build("mail", "@example.org")));
    // An ascending sort on the name fixes the order of the expected list.
    OperationOptions sorted = new OperationOptionsBuilder().setSortKeys(new SortKey(Name.NAME, true)).build();
    // jsmith also starts with "j", as pagedSearch shows. So the mail condition is what keeps it
    // out here.
    assertEquals(CollectionUtil.newList("jdoe", "jmartin"), names(filter, sorted, new SearchResult[1]));
  }

  @Test
  public void pagedSearch() {
    Filter filter = FilterBuilder.startsWith(new Name("j"));
    // A page size of 2 over three "j" accounts gives jdoe and jmartin with a cookie, then jsmith
    // alone.
    OperationOptionsBuilder options = new OperationOptionsBuilder().setSortKeys(new SortKey(Name.NAME, true)).setPageSize(2);
    SearchResult[] result = new SearchResult[1];
    assertEquals(CollectionUtil.newList("jdoe", "jmartin"), names(filter, options.build(), result));
    assertNotNull(result[0].getPagedResultsCookie());
    options.setPagedResultsCookie(result[0].getPagedResultsCookie());
    assertEquals(CollectionUtil.newList("jsmith"), names(filter, options.build(), result));
    // Either a null result or a missing cookie means there is no further page.
    assertTrue(result[0] == null || result[0].getPagedResultsCookie() == null);
    // The last page spent the cookie.
    try {
      // The options still hold the cookie that fetched the last page. Sending it again must fail
      // with a ConnectorException.
      names(filter, options.build(), result);
      fail();
    } catch (ConnectorException expected) {
    }
  }

  @Test
  public void searchWithFilterValues() {
    // lastName is the number 42 here, for the equality test. The second account gets no lastName
    // at all, for the presence test.
    facade.create(ObjectClass.ACCOUNT, CollectionUtil.newSet(new Name("dotplus"),
        AttributeBuilder.build("mail", "j.doe+x@example.org"), AttributeBuilder.build("lastName", 42)), null);
    facade.create(ObjectClass.ACCOUNT, CollectionUtil.newSet(new Name("dotless"),
        AttributeBuilder.build("mail", "jadoex@example.org")), null);
    OperationOptions sorted = new OperationOptionsBuilder().setSortKeys(new SortKey(Name.NAME, true)).build();
    List<String> dotplus = CollectionUtil.newList("dotplus");
    // Values are matched literally, not as patterns.
    assertEquals(dotplus, names(FilterBuilder.startsWith(AttributeBuilder.build("mail", "j.doe+")), sorted, new SearchResult[1]));
    assertEquals(dotplus, names(FilterBuilder.endsWith(AttributeBuilder.build("mail", "+x@example.org")), sorted, new SearchResult[1]));
    // Read as a pattern, "j.doe+x" would also match dotless's "jadoex", with "." taking "a" and
    // "e+" taking "e". So only dotplus in the answer shows literal matching.
    assertEquals(dotplus, names(FilterBuilder.contains(AttributeBuilder.build("mail", "j.doe+x")), sorted, new SearchResult[1]));
    // Equality on a number.
    assertEquals(dotplus, names(FilterBuilder.equalTo(AttributeBuilder.build("lastName", 42)), sorted, new SearchResult[1]));
    // Presence of an attribute whose native name differs.
    Filter dot = FilterBuilder.startsWith(new Name("dot"));
    // The "dot" prefix keeps seeded accounts out. "lastName" must be sent to the service as its
    // native key "sn".
    assertEquals(dotplus, names(FilterBuilder.and(dot, FilterBuilder.present("lastName")), sorted, new SearchResult[1]));
    assertEquals(CollectionUtil.newList("dotless"),
        names(FilterBuilder.and(dot, FilterBuilder.not(FilterBuilder.present("lastName"))), sorted, new SearchResult[1]));
  }

  @Test
  public void readByUid() {
    // Uid "1" is the seeded jdoe, the same account the test kit checks.
    ConnectorObject account = facade.getObject(ObjectClass.ACCOUNT, new Uid("1"), null);
    assertEquals("jdoe", account.getName().getNameValue());
    assertEquals("jdoe@example.org", AttributeUtil.getStringValue(account.getAttributeByName("mail")));
    assertEquals("Doe", AttributeUtil.getStringValue(account.getAttributeByName("lastName")));
  }

  @Test
  public void resolveUsername() {
    // jsmith is seeded with uid "2", which differs from the login. An unknown login throws
    // UnknownUidException instead of returning null.
    assertEquals(new Uid("2"), facade.resolveUsername(ObjectClass.ACCOUNT, "jsmith", null));
    try {
      facade.resolveUsername(ObjectClass.ACCOUNT, "nobody", null);
      fail();
    } catch (UnknownUidException expected) {
    }
  }

  @Test
  public void createFromBody() {
    // The shared facade asks for no minimal answer, so the uid comes from the service's full
    // answer. It is then checked by reading the account back.
    Uid uid = facade.create(ObjectClass.ACCOUNT, CollectionUtil.newSet(new Name("bnew"),
        AttributeBuilder.build("mail", "bnew@example.org")), null);
    assertEquals("bnew@example.org",
        AttributeUtil.getStringValue(facade.getObject(ObjectClass.ACCOUNT, uid, null).getAttributeByName("mail")));
  }

  @Test
  public void createFromLocation() {
    // The service answers a create with its Location only when asked for a minimal answer.
    JsonRestConfiguration configuration = new JsonRestConfiguration();
    // The TOKEN method is used only to send the header "Prefer: return=minimal". The service then
    // answers with just a Location, from whose path ExampleAccount takes the uid.
    configuration.setAuthMethod(JsonRestConfiguration.AuthMethod.TOKEN.name());
    configuration.setTokenName("Prefer");
    configuration.setTokenValue(new GuardedString("return=minimal".toCharArray()));
    Uid uid = newFacade(configuration).create(ObjectClass.ACCOUNT, CollectionUtil.newSet(new Name("clocation")), null);
    // The account is read back through the shared facade, proving the uid taken from the Location
    // names a real account.
    assertEquals("clocation", facade.getObject(ObjectClass.ACCOUNT, uid, null).getName().getNameValue());
  }

  @Test
  public void update() {
    // "unmapped" has no mapping on ExampleAccount and does not make the update fail. The returned
    // uid is used for the next read and update.
    Uid uid = facade.update(ObjectClass.ACCOUNT, new Uid("2"), CollectionUtil.newSet(
        AttributeBuilder.build("lastName", "Smyth"), AttributeBuilder.build("unmapped", "x")), null);
    assertEquals("Smyth",
        AttributeUtil.getStringValue(facade.getObject(ObjectClass.ACCOUNT, uid, null).getAttributeByName("lastName")));
    // An attribute with no value clears it.
    facade.update(ObjectClass.ACCOUNT, uid, CollectionUtil.newSet(AttributeBuilder.build("lastName")), null);
    assertNull(AttributeUtil.getStringValue(facade.getObject(ObjectClass.ACCOUNT, uid, null).getAttributeByName("lastName")));
    // Nothing mapped to change: no request, so the unknown uid is not refused by the service.
    assertEquals(new Uid("none"), facade.update(ObjectClass.ACCOUNT, new Uid("none"),
        CollectionUtil.newSet(AttributeBuilder.build("unmapped", "x")), null));
  }

  @Test
  public void delete() {
    // Uid "4" is the seeded account with login "asmith", so resolving that login must fail once it
    // is deleted.
    facade.delete(ObjectClass.ACCOUNT, new Uid("4"), null);
    try {
      facade.resolveUsername(ObjectClass.ACCOUNT, "asmith", null);
      fail();
    } catch (UnknownUidException expected) {
    }
  }
}
