/*
 * Abstract JUnit suite that drives a connector's operations against canned HTTP replies instead of
 * a live REST backend. setUp spies on the subclass's connector, points its HTTP client at a
 * Mockito mock, and stubs a default reply of status 200 with an empty body. Most tests restub the
 * status line or body, often with JSON resources loaded through DataTestUtils, call one connector
 * operation and assert on its result or on the mocked handlers. Subclasses supply the
 * configuration and connector, say how resolve answers, and check account contents. The sync,
 * create and update tests are skipped by Assume when the connector lacks that operation interface.
 */
package fr.seltatix.openicf.connectors.jsonrest.test;

import static fr.seltatix.openicf.connectors.jsonrest.test.DataTestUtils.buildStringEntity;
import static fr.seltatix.openicf.connectors.jsonrest.test.DataTestUtils.buildStringEntityWithSingleItemFromMultipleItems;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.isA;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import fr.seltatix.openicf.connectors.jsonrest.JsonRestConfiguration;
import fr.seltatix.openicf.connectors.jsonrest.JsonRestConnector;

import java.util.HashSet;
import java.util.List;

import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicStatusLine;
import org.bson.BsonDocument;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.UnknownUidException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.OperationOptionsBuilder;
import org.identityconnectors.framework.common.objects.SearchResult;
import org.identityconnectors.framework.common.objects.SyncToken;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.FilterBuilder;
import org.identityconnectors.framework.common.objects.filter.FilterTranslator;
import org.identityconnectors.framework.spi.AbstractConfiguration;
import org.identityconnectors.framework.spi.SearchResultsHandler;
import org.identityconnectors.framework.spi.SyncTokenResultsHandler;
import org.identityconnectors.framework.spi.operations.CreateOp;
import org.identityconnectors.framework.spi.operations.SyncOp;
import org.identityconnectors.framework.spi.operations.UpdateOp;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnit;
import org.mockito.junit.MockitoRule;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public abstract class AbstractConnectorTest {
    /**
     * Filled in setUp from getConfiguration and passed to the connector's init.
     */
    protected AbstractConfiguration conf; // Connector configuration
 
    @Mock
    protected HttpGet get;
    @Mock
    protected CloseableHttpResponse response;
    @Mock
    protected CloseableHttpClient httpClient;
    @Mock
    protected SearchResultsHandler resultHandler;
    @Mock
    protected SyncTokenResultsHandler strh;
    @Rule
    public MockitoRule context = MockitoJUnit.rule();
    
    /**
     * Options with nothing set, built once and shared by every test that needs no paging or
     * cookie.
     */
    protected static final OperationOptions noop = new OperationOptionsBuilder().build();
    
    /**
     * Reassigned in setUp to a spy of getConnector, so real connector methods run except those
     * stubbed on the spy.
     */
    @Mock
    protected JsonRestConnector<JsonRestConfiguration> connector;
 
    /** Set statusLine Code to 200 in the "good case" **/
    protected StatusLine statusOk = new BasicStatusLine(
    		new ProtocolVersion("HTTP", 1, 1), 
    		200, 
    		"OK");

    /** To avoid having to create an empty filter for all tests */
    protected final BsonDocument noFilters = new BsonDocument();

    /**
     * Configuration handed to init for every test, so it must be valid for the subclass's
     * connector.
     */
    protected abstract AbstractConfiguration getConfiguration();

    /**
     * Returns a fresh, uninitialised connector; setUp wraps it in a spy and calls init itself.
     */
    protected abstract JsonRestConnector<JsonRestConfiguration> getConnector();

    /** 
     * Whether resolving a username returns a list response (like a find)
     * rather than a single item
     **/
    protected abstract Boolean isResolveAFind();
    
    /**
     * The spy is created first so getHttpClient can be stubbed on it, and the stub comes before
     * init so any call to getHttpClient from init onward returns the mocked client. Tests override
     * the default status and body with their own when calls, which replace these stubs.
     */
    @Before
    public void setUp() throws Exception {
        this.conf = getConfiguration();

        // Connector instance
        this.connector = spy(getConnector()); 
        
        when(this.connector.getHttpClient()).thenReturn(this.httpClient);
        
        // Init the connector
        this.connector.init(this.conf);
        
        // By default, positive case
        when(this.response.getStatusLine()).thenReturn(this.statusOk);
        
        // Mock the httpClient.execute(get) method to return the mocked response
        when(this.httpClient.execute(any(HttpUriRequest.class))).thenReturn(this.response);
        
        // Result HTTP empty by default
        when(this.response.getEntity()).thenReturn(new StringEntity(""));    
    }

    /**
     * Passes when test() throws nothing against the body of jsonrest_test.json.
     */
    @Test
    public void test() throws Exception {
    	// Result HTTP ok for the test call
    	when(this.response.getEntity()).thenReturn(buildStringEntity("jsonrest_test.json"));

        this.connector.test();
    }
    
    @Test
    public void schema() throws Exception {
        this.connector.schema();
    }

    @Test
    public void filterTranslator() throws Exception {
        // Passes null options, so the translator must not need them to be created.
        assertTrue(this.connector.createFilterTranslator(ObjectClass.ACCOUNT, null) instanceof FilterTranslator);
    }

    @Test
    public void resolveUser() throws Exception {
    	// A find-style resolve gets the whole list resource, otherwise only its first object; both
    	// must yield the account with uid "1".
    	if (isResolveAFind())
        	when(this.response.getEntity()).thenReturn(buildStringEntity("jsonrest_listOf1Account.json"));
    	else
    		// resolve returns a single item, apply single item response
            when(this.response.getEntity()).thenReturn(buildStringEntityWithSingleItemFromMultipleItems("jsonrest_listOf1Account.json"));

        // The username is not checked against anything because the mocked reply is the same
        // whatever request is sent.
        Uid user = this.connector.resolveUsername(ObjectClass.ACCOUNT, "itDoesNotMatter", noop);
        assertEquals("1", user.getUidValue());
    }

    /**
     * A 404 from resolve must surface as UnknownUidException rather than a generic
     * ConnectorException.
     */
    @Test(expected = UnknownUidException.class)
    public void resolveUser_UNKNOWN() throws Exception {
        // Set statusLine Code to 404 (unknown user)
        when(this.response.getStatusLine()).thenReturn(new BasicStatusLine(new ProtocolVersion("HTTP", 1, 1), 404, "Not found"));
        this.connector.resolveUsername(ObjectClass.ACCOUNT, "itDoesNotMatter", noop);
    }

    protected abstract void checkAccountConnectorObject(ConnectorObject connectorObject);

    @Test
    public void readUser() throws Exception {
        // Result HTTP ok for a jsonrest sample account
        when(this.response.getEntity()).thenReturn(buildStringEntityWithSingleItemFromMultipleItems("jsonrest_listOf1Account.json"));
        
        // translate returns a one-element list, hence get(0); the uid value "ID" does not
        // influence the mocked reply.
        BsonDocument filter = this.connector.createFilterTranslator(ObjectClass.ACCOUNT, noop)
        		.translate(FilterBuilder.equalTo(new Uid("ID")))
        		.get(0);

        @SuppressWarnings("deprecation")
		List<ConnectorObject> users = this.connector.getItems(ObjectClass.ACCOUNT, filter, noop);

        // The body is a single object, not an array, and getItems must still give exactly one
        // connector object.
        assertEquals(1, users.size());

        ConnectorObject user = users.get(0);

        // Check fields of the user
        System.out.println(user.toString());
        checkAccountConnectorObject(user);
    }

    @Test
    public void searchUsers_1Found() throws Exception {
        // Result HTTP ok for a jsonrest sample account
        when(response.getEntity()).thenReturn(buildStringEntity("jsonrest_listOf1Account.json"));
        
        // noFilters is an empty BsonDocument, the same shape translate produces for a null filter.
        @SuppressWarnings("deprecation")
		List<ConnectorObject> users = this.connector.getItems(ObjectClass.ACCOUNT, this.noFilters, noop);

        assertEquals(1, users.size());

        ConnectorObject user = users.get(0);

        System.out.println(user.toString());
    }

    @Test
    public void searchUsers_2Found() throws Exception {
        // Result HTTP ok for two jsonrest sample accounts
        when(response.getEntity()).thenReturn(buildStringEntity("jsonrest_listOf2Accounts.json"));

        @SuppressWarnings("deprecation")
		List<ConnectorObject> users = this.connector.getItems(ObjectClass.ACCOUNT, this.noFilters, noop);

        assertEquals(2, users.size());
    }

    /**
     * A 503 status must be reported as ConnectorException.
     */
    @Test(expected = ConnectorException.class)
    public void searchUsers_503TooManyResults() throws Exception {
        // Set statusLine Code to 503 (too many results)
        when(response.getStatusLine()).thenReturn(new BasicStatusLine(new ProtocolVersion("HTTP", 1, 1), 503, "Service unavailable: too many results"));
        this.connector.getItems(ObjectClass.ACCOUNT, this.noFilters, noop);
    }

    /**
     * An empty JSON array must give an empty list, not null.
     */
    @Test
    public void searchUsers_NoResults() throws Exception {
        // Result HTTP ok with an empty list
        when(response.getEntity()).thenReturn(new StringEntity("[]"));
        
        @SuppressWarnings("deprecation")
		List<ConnectorObject> users = this.connector.getItems(ObjectClass.ACCOUNT, this.noFilters, noop);

        // Nothing received from response, should be 0 sized array and not null
        assertTrue(users.isEmpty());
    }

    @Test
    public void callRequest_doNotParseResult() throws Exception {
        // Result HTTP ok
        when(response.getStatusLine()).thenReturn(new BasicStatusLine(new ProtocolVersion("HTTP", 1, 1), 200, "OK"));

        // With parsing off, callRequest returns null even though the default stub still supplies
        // an empty body.
        assertNull(this.connector.callRequest(new HttpGet(),false));
    }

    @Test
    public void callRequest_doParseResult() throws Exception {
        // Result HTTP ok with a plain body
        when(response.getStatusLine()).thenReturn(new BasicStatusLine(new ProtocolVersion("HTTP", 1, 1), 200, "OK"));
        // With parsing on, the body text comes back unchanged: "OK" in, "OK" out.
        when(response.getEntity()).thenReturn(new StringEntity("OK"));

        assertEquals("OK", this.connector.callRequest(new HttpGet(),true));
    }

    /**
     * With page size 1 and a one-account reply, the handler receives one SearchResult; its cookie
     * must be a key of getPagingCookies mapped to 1, the offset of the next page.
     */
    @Test
    public void executeQuery_pageSizing() throws Exception {
    	// request with page size sets to 1, to check that cookie is correctly built 
    	OperationOptions optPageOne = new OperationOptionsBuilder().setPageSize(1).build();
        when(response.getEntity()).thenReturn(buildStringEntity("jsonrest_listOf1Account.json"));
    	this.connector.executeQuery(ObjectClass.ACCOUNT, this.noFilters, this.resultHandler, optPageOne);
        
    	@SuppressWarnings("rawtypes")
		ArgumentCaptor<SearchResult> searchResult = ArgumentCaptor.forClass(SearchResult.class);
    	// verify without times expects handleResult to be called exactly once.
    	verify(this.resultHandler).handleResult(searchResult.capture());
    	
    	// fetch last cookie from resultHandler
    	String cookie = searchResult.getValue().getPagedResultsCookie();
    	assertEquals(Integer.valueOf(1),  this.connector.getPagingCookies().get(cookie));
    }

    /**
     * An unknown cookie must fail before results are handed on; the default empty body is never
     * parsed for this to pass.
     */
    @Test(expected = ConnectorException.class)
    public void executeQuery_badCookie() throws Exception {
    	// request with cookie page size set an unused cookie 
    	OperationOptions optCookie = new OperationOptionsBuilder().setPagedResultsCookie("thisCookieDoesNotExist").build();
    	
    	this.connector.executeQuery(ObjectClass.ACCOUNT, this.noFilters, this.resultHandler, optCookie);
    	
    	// an exception should have been thrown
    }

    @Test
    public void sync_nullToken() throws Exception {
    	// Assume turns a connector without SyncOp into a skipped test instead of a failure.
    	Assume.assumeTrue(this.connector instanceof SyncOp);
    	
    	// Starting from a null token, the delta resource must still yield a non-null token for the
    	// next sync.
    	when(response.getEntity()).thenReturn(buildStringEntity("jsonrest_deltaOfAccounts.json"));
    	
    	((SyncOp)this.connector).sync(ObjectClass.ACCOUNT, null, this.strh, noop);
    	
    	@SuppressWarnings("rawtypes")
		ArgumentCaptor<SyncToken> token = ArgumentCaptor.forClass(SyncToken.class);
    	verify(this.strh).handleResult(token.capture());

    	assertNotNull(token.getValue().getValue());    	
    }
    
    /**
     * A 404 during sync must not throw; a non-null token must still reach the handler.
     */
    @Test
    public void sync_token404() throws Exception {
    	Assume.assumeTrue(this.connector instanceof SyncOp);
    	
    	when(response.getStatusLine()).thenReturn(
    			new BasicStatusLine(new ProtocolVersion("HTTP", 1, 1), 404, "Not found"));
    	
    	// The old token's value is arbitrary because the reply is stubbed as 404 regardless.
    	SyncToken oldToken = new SyncToken("useless");
    	
    	((SyncOp)this.connector).sync(ObjectClass.ACCOUNT, oldToken, this.strh, noop);
    	
    	@SuppressWarnings("rawtypes")
		ArgumentCaptor<SyncToken> token = ArgumentCaptor.forClass(SyncToken.class);
    	verify(this.strh).handleResult(token.capture());

    	// assertNotSame compares identity, so any token object other than oldToken passes, even
    	// one holding the same value.
    	assertNotNull(token.getValue().getValue());
    	
    	// with a bad token, check that a new token has been generated
    	assertNotSame(oldToken, token.getValue());
    }
    
    /**
     * Create is sent an empty attribute set; the uid "1" comes only from the stubbed
     * jsonrest_createdAccount.json body.
     */
    @Test
    public void createUser() throws Exception {
    	Assume.assumeTrue(this.connector instanceof CreateOp);
    	
    	// return new uid
    	when(this.response.getEntity()).thenReturn(buildStringEntity("jsonrest_createdAccount.json"));
    	
    	Uid created = ((CreateOp)this.connector).create(ObjectClass.ACCOUNT, new HashSet<Attribute>(), noop);
    	
    	assertEquals("1", created.getUidValue());
    }

    /**
     * With no attributes to change, the connector must hand back the given uid without sending any
     * HTTP request.
     */
    @Test
    public void updateUser_Nothing() throws Exception {
    	Assume.assumeTrue(this.connector instanceof UpdateOp);
    	
    	// we give no request change, so it should returns the same uid without calling httpclient    	
    	Uid updated = ((UpdateOp)this.connector).update(ObjectClass.ACCOUNT, new Uid("1"), new HashSet<Attribute>(), noop);
    	
    	assertEquals("1", updated.getUidValue());

    	// isA matches every HttpUriRequest, so never() fails on any executed request of any
    	// method.
    	verify(this.httpClient, never()).execute(isA(HttpUriRequest.class));
    }
}
