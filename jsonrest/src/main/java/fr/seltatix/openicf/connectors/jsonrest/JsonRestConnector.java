/*
 * Base class for an identity connector that reads objects from a JSON REST service through one
 * Apache HttpClient. init builds that client from the configuration, with Basic credentials or an
 * optional trust-all TLS setup, and dispose closes it. Subclasses supply the object classes, the
 * filter translator, the request builder and getItems; search and username resolution both end in
 * getItems, which calls back into callRequest, execute and processResponseErrors. callRequest
 * prefixes the service address and root path, adds a JSON content type and any bearer or
 * configured token header, and turns non-2xx statuses into connector exceptions. Paging state
 * lives in a static map, shared by all instances, from cookie to next offset.
 */
package fr.seltatix.openicf.connectors.jsonrest;

import fr.seltatix.openicf.connectors.jsonrest.objectclass.Searchable;

import java.io.IOException;
import java.net.URI;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HTTP;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.TrustStrategy;
import org.apache.http.util.EntityUtils;
import org.bson.BsonDocument;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.ConnectorIOException;
import org.identityconnectors.framework.common.exceptions.InvalidCredentialException;
import org.identityconnectors.framework.common.exceptions.OperationTimeoutException;
import org.identityconnectors.framework.common.exceptions.PermissionDeniedException;
import org.identityconnectors.framework.common.exceptions.PreconditionFailedException;
import org.identityconnectors.framework.common.exceptions.UnknownUidException;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.ObjectClassInfoBuilder;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.ResultsHandler;
import org.identityconnectors.framework.common.objects.Schema;
import org.identityconnectors.framework.common.objects.SchemaBuilder;
import org.identityconnectors.framework.common.objects.SearchResult;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.FilterBuilder;
import org.identityconnectors.framework.common.objects.filter.FilterTranslator;
import org.identityconnectors.framework.spi.Configuration;
import org.identityconnectors.framework.spi.ConnectorClass;
import org.identityconnectors.framework.spi.PoolableConnector;
import org.identityconnectors.framework.spi.SearchResultsHandler;
import org.identityconnectors.framework.spi.operations.ResolveUsernameOp;
import org.identityconnectors.framework.spi.operations.SchemaOp;
import org.identityconnectors.framework.spi.operations.SearchOp;
import org.identityconnectors.framework.spi.operations.TestOp;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ConnectorClass(displayNameKey = "jsonrest.connector.display", configurationClass = JsonRestConfiguration.class)
public abstract class JsonRestConnector<C extends JsonRestConfiguration>
  implements PoolableConnector, ResolveUsernameOp, SearchOp<BsonDocument>, TestOp, SchemaOp {

  /**
   * Set by init; every request reads the service address, auth method and token settings from it.
   */
  private C configuration;
  /**
   * Built once in init and closed in dispose; all requests of this instance share it.
   */
  private CloseableHttpClient httpClient = null;
  private static final Log LOGGER = Log.getLog(JsonRestConnector.class);
  /**
   * Maps a paged-results cookie to the offset where the next page starts. Being static and
   * concurrent, a cookie issued by one pooled instance can be resumed on another, and an entry is
   * removed only when a page comes back short.
   */
  private static Map<String, Integer> pageCookies = new ConcurrentHashMap<>();

  /**
   * When non-null, callRequest sends it as an Authorization Bearer header; nothing here assigns
   * it, so subclasses own its value.
   */
  protected String bearerToken = null;

  @Override
  public C getConfiguration() {
    return configuration;
  }

  @Override
  public Schema schema() {
    final SchemaBuilder schemaBuilder = new SchemaBuilder(this.getClass());
    // Each supported object class is declared with only its type name and no attribute
    // definitions.
    for (String oc : getSupportedObjectClasses()) {
      schemaBuilder.defineObjectClass(new ObjectClassInfoBuilder().setType(oc).build());
    }
    return schemaBuilder.build();
  }

  /** {@inheritDoc} */
  @Override
  public void init(final Configuration configuration) {
    LOGGER.info("Initializing {0} connector instance {1}", new Object[]{this.getClass().getSimpleName(), this});
    this.configuration = (C) configuration;
    // The configuration must already be stored, since createHttpClient reads the service address
    // and auth settings from it.
    this.httpClient = createHttpClient();
  }

  /**
   * Create the http client: credentials provider for HTTP Basic authentication,
   * and a trust-all SSL context with a pooling connection manager when
   * all certificates are to be trusted.
   */
  private CloseableHttpClient createHttpClient() {
    HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
    URI serviceAddress = URI.create(this.configuration.getServiceAddress());
    // Host, port and scheme come only from the service address; a URI with no explicit port gives
    // -1 as port.
    HttpHost httpHost = new HttpHost(serviceAddress.getHost(), serviceAddress.getPort(), serviceAddress.getScheme());

    // Enum valueOf rejects any name that is not an AuthMethod constant with
    // IllegalArgumentException, and a null name with NullPointerException, before the switch runs.
    switch(JsonRestConfiguration.AuthMethod.valueOf(getConfiguration().getAuthMethod())) {
      case BASIC:
        //
        // Provider for HTTPBasic Authentication
        //
        final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // The password is readable only inside the accessor callback, so the credentials are
        // registered there, scoped to the service host and port.
        configuration.getPassword().access(new GuardedString.Accessor() {
          @Override
          public void access(char[] password) {
            credentialsProvider.setCredentials(
              new AuthScope(httpHost.getHostName(), httpHost.getPort()),
              new UsernamePasswordCredentials(configuration.getUsername(), new String(password))
            );
            return;
          }
        });
        httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
        break;
      case NONE:
        break;
      // TOKEN needs no client setup; execute adds the token header to each request.
      case TOKEN:
        break;
      default:
        throw new IllegalArgumentException("Unknown authentication method "+getConfiguration().getAuthMethod());
    }
    // Without this flag the builder keeps HttpClient's default TLS handling.
    if (this.configuration.getTrustAllCertificates()) {
      try {
        // A trust strategy returning true accepts any certificate chain, and NoopHostnameVerifier
        // below skips the host name check.
        final SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial(null, new TrustStrategy() {
          @Override
          public boolean isTrusted(final X509Certificate[] chain, String authType) throws CertificateException {
            return true;
          }
        }).build();
        httpClientBuilder.setSSLContext(sslContext);

        // Once a connection manager is set, the builder's own SSL context is not used for sockets,
        // so the context is registered here for https too; http uses the plain factory.
        httpClientBuilder.setConnectionManager(new PoolingHttpClientConnectionManager(
          RegistryBuilder.<ConnectionSocketFactory>create()
            .register("http", PlainConnectionSocketFactory.INSTANCE)
            .register("https", new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE))
            .build()));
      } catch (Exception e) {
        // Failures while building the TLS context surface as ConnectorIOException, so init fails.
        throw new ConnectorIOException(e.getMessage(), e);
      }
    }

    return httpClientBuilder.build();
  }

  public CloseableHttpClient getHttpClient() {
    return httpClient;
  }

  /**
   * Names of the object classes accepted by schema, executeQuery and resolveUsername.
   */
  protected abstract String[] getSupportedObjectClasses();

  /**
   * To leverage existing OpenICF Filter system, one need to create a specific TranslatedFilter that generate filter
   * as BsonDocument. That is the object the connector {@link #executeQuery(ObjectClass, BsonDocument, ResultsHandler, OperationOptions)}
   * method uses.
   */
  public abstract FilterTranslator<BsonDocument> createFilterTranslator(ObjectClass oc, OperationOptions options);

  @Override
  public void executeQuery(ObjectClass objectClass, BsonDocument filter, ResultsHandler handler, OperationOptions options) {
    // check objectClass is supported
    if (!Arrays.asList(getSupportedObjectClasses()).contains(objectClass.getObjectClassValue())) {
      // Unsupported classes are rejected before any cookie lookup or request.
      throw new UnsupportedOperationException("ObjectClass: '" + objectClass.getObjectClassValue() + "' is not supported by search.");
    }
    LOGGER.ok("executing: executeQuery with filter=" + (filter == null ? "null" : "'" + filter.toJson() + "'") , new Object[]{});

    // check if we are using paging cookie
    String cookie = options.getPagedResultsCookie();
    // Without a cookie the search starts at offset 0; with one it resumes at the offset stored
    // when the previous page was returned.
    int offset = 0;
    if (cookie != null) {
      if (!pageCookies.containsKey(cookie)) {
        // A cookie absent from the map, including one removed after a last page, is refused rather
        // than restarting from zero.
        throw new ConnectorException("The provided pageResultsCookie " + cookie + " is invalid or out-of-dated");
      } else {
        offset = pageCookies.get(cookie);
        LOGGER.ok("Skipping {0}", String.valueOf(offset));
      }
    }

    // The offset is passed to getItems as the skip count; how many items come back is decided by
    // the subclass.
    List<ConnectorObject> items = getItems(objectClass, filter, options, offset);
    
    for (ConnectorObject co : items) {
      handler.handle(co);
    }
    // are we using page => set cookie.
    if (options.getPageSize() != null 
            && 0 < options.getPageSize()
            && items.size() >= options.getPageSize()) {
      // A full page means more may follow. Example: page size 50 from offset 0 returns 50 items,
      // so the cookie maps to 50; the next call with it starts at 50 and, getting 20 items, takes
      // the else branch and removes the cookie.
      LOGGER.ok("Paged Search was requested AND not all items have been retrieved", new Object[]{});
      if (cookie == null) {
        // A cookie is created only on the first page and then reused, so the caller holds one
        // token for the whole search.
        cookie  = UUID.randomUUID().toString();
      }
      // Stores the next start offset, then reports the cookie with -1 remaining results, meaning
      // unknown, through the handler cast to SearchResultsHandler.
      pageCookies.put(cookie, offset + items.size());
      ((SearchResultsHandler) handler).handleResult(new SearchResult(cookie, -1));
    } else if (cookie != null) {
      // Last page: no further page follows, so the cookie is spent.
      pageCookies.remove(cookie);
    }
  }

  /**
   * Returns the live static map, not a copy, so callers see and can change the cookies of every
   * instance.
   */
  public Map<String, Integer> getPagingCookies() {
    return pageCookies;
  }

  @Override
  public Uid resolveUsername(ObjectClass oclass, String username, OperationOptions options) {
    // Check parameters
    if (!Arrays.asList(getSupportedObjectClasses()).contains(oclass.getObjectClassValue())) {
      throw new UnsupportedOperationException("ObjectClass: '" + oclass.getObjectClassValue() + "' is not supported by search.");
    }
    // A null name is refused before any request is built.
    if (username == null) {
      throw new InvalidCredentialException("Username can't be null.");
    }

    // The Name equality filter is translated by the subclass translator and only the first
    // resulting document is used; get then requires exactly one match and returns its Uid.
    List<BsonDocument> filters = createFilterTranslator(oclass, options).translate(FilterBuilder.equalTo(new Name(username)));
    return get(oclass, filters.get(0), options).getUid();
  }

  /**
   * get operation relying on the REST interface. filter must have been converted using
   * the right filter translator.
   *
   * @throws ConnectorException if more than one item matches the filter
   */
  private ConnectorObject get(ObjectClass oclass, BsonDocument filter, OperationOptions options) throws ConnectorException {
    // This code only deal with a single BsonDocument as filter.
    List<ConnectorObject> items = getItems(oclass, filter, options);
    // Be carefull, request by id may return 404 and so empty array here.
    if (items.isEmpty()) {
      // No match, including a 404 or 410 turned into an empty array by callRequestForArray, means
      // the object does not exist.
      throw new UnknownUidException();
    }
    if (items.size() > 1) {
      // Several matches are an error instead of picking one, as the result has to identify a
      // single object.
      String msg = "More than 1 item found with filter: '" + filter + "'";
      LOGGER.warn(msg, new Object[]{});
      throw new ConnectorException(msg);
    }
    return items.get(0);
  }
  
  public List<ConnectorObject> getItems(ObjectClass oc, 
    final BsonDocument filter, 
    OperationOptions options) {
      // Starts at the first item, with no skip.
      return getItems(oc, filter, options, 0);
  }

  /**
   * skip is the paging offset from executeQuery, or 0 when called through the three-argument
   * overload.
   */
  protected abstract List<ConnectorObject> getItems(ObjectClass oc, 
    final BsonDocument filter, 
    OperationOptions options,
    int skip );


  public abstract JsonRestRequestBuilder getRequestBuilder(Class<? extends Searchable> searchable);

  public JSONArray callRequestForArray(HttpRequestBase request) throws JSONException, IOException {
    try {
      // A non-2xx status has already thrown inside callRequest, so only a success body is parsed
      // as a JSON array.
      return new JSONArray(callRequest(request, true));
    }// unknown uid mean no existing objects. Clean exit
    catch (UnknownUidException uue) {
      // processResponseErrors maps both 404 and 410 to UnknownUidException, so either yields an
      // empty array instead of an error.
      LOGGER.ok("{0} 404 means empty result", new Object[]{uue.getMessage()});
      return new JSONArray("[]");
    }
  }

  public JSONObject callRequestForObject(HttpRequestBase request) throws JSONException, IOException {
    // Unlike the array variant, a 404 or 410 here propagates as UnknownUidException.
    return new JSONObject(callRequest(request, true));
  }

  public String callRequest(HttpRequestBase request, boolean parseResult)
    throws IOException {
    CloseableHttpResponse response = callRequest(request);
    String result = null;
    try {
      // The response is closed in finally whether or not the body was read or reading failed; with
      // parseResult false the method returns null.
      if (parseResult) {
        result = EntityUtils.toString(response.getEntity());
      }
    } finally {
      response.close();
    }
    return result;
  }

  /**
   * Returns the API root path. This function is aimed to be redefined by 
   * generic implementations to provide the right root path.
   */
  protected String getAPIRootPath() {
    // The empty default appends request paths directly to the service address.
    return "";
  }

  /**
   * This implementation aim to be compatible with generic String result of commonly
   * used REST API. 
   */
  public CloseableHttpResponse callRequest(HttpRequestBase request) throws IOException {
    // The request must carry a relative URI: it is joined by plain string concatenation of service
    // address, root path and the request's own URI, so separators must come from those parts, and
    // each request must pass through here once.
    request.setURI(URI.create(getConfiguration().getServiceAddress() + getAPIRootPath() + request.getURI()));
    LOGGER.ok("request: {0}", request.getURI());
    // A content type set by the caller is kept; otherwise JSON is assumed.
    if (!request.containsHeader(HTTP.CONTENT_TYPE)) {
      request.setHeader(HTTP.CONTENT_TYPE, "application/json");
    }

    if (bearerToken != null) {
      request.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + bearerToken);
    }

    //execute & Process result
    CloseableHttpResponse response = execute(request);
    // On a non-2xx status this throws after closing the response; on success the caller owns the
    // open response and must close it.
    processResponseErrors(response);
    return response;
  }

  public CloseableHttpResponse execute(HttpUriRequest request) {
    try {
      // For TOKEN auth the header named in the configuration gets the guarded token value on every
      // request; with no token value the header is sent empty.
      if (JsonRestConfiguration.AuthMethod.TOKEN.name().equals(getConfiguration().getAuthMethod())) {
        final StringBuilder token = new StringBuilder();
        if (getConfiguration().getTokenValue() != null) {
          getConfiguration().getTokenValue().access(new GuardedString.Accessor() {
            @Override
            public void access(final char[] chars) {
              token.append(new String(chars));
            }
          });
        }
        request.setHeader(getConfiguration().getTokenName(), token.toString());
      }
      return getHttpClient().execute(request);
    } catch (IOException e) {
      // IO failures while sending become ConnectorIOException.
      throw new ConnectorIOException(e.getMessage(), e);
    }
  }

  public void processResponseErrors(CloseableHttpResponse response) {
    final int statusCode = response.getStatusLine().getStatusCode();
    // Any 2xx returns without touching the entity, so the caller can still read the body.
    if (statusCode >= 200 && statusCode <= 299) {
      //OK
      return;
    }
    String responseBody = null;
    try {
      // The body is read only for the error message; if reading fails, the message shows null as
      // body.
      responseBody = EntityUtils.toString(response.getEntity());
    } catch (IOException e) {
      LOGGER.warn("cannot read response body: " + e, new Object[]{e});
    }
    String message = "HTTP error " + statusCode + " " + response.getStatusLine().getReasonPhrase() + " : " + responseBody;
    LOGGER.error("{0}", message);
    // 400s: Client Error
    if (statusCode == 400 //Bad Request
      || statusCode == 405 //Method Not Allowed
      || statusCode == 406 //Not Acceptable
      ) {
      // Each branch closes the response before throwing. Bad request, 405 and 406 map to
      // ConnectorIOException, 401, 402, 403 and 407 to PermissionDeniedException, 404 and 410 to
      // UnknownUidException, 408 to OperationTimeoutException and 412 to
      // PreconditionFailedException; every other status, 5xx included, becomes ConnectorException.
      closeResponse(response);
      throw new ConnectorIOException(message);
    } else //400s:Security
    if (statusCode == 401 //Unauthorized
      || statusCode == 402 //Payment Required
      || statusCode == 403 //Forbidden
      || statusCode == 407 //Proxy Authentication Required
      ) {
      closeResponse(response);
      throw new PermissionDeniedException(message);
    } else //400s:Object lifecycle
    if (statusCode == 404 //Not Found
      || statusCode == 410 //Gone
      ) {
      closeResponse(response);
      // callRequestForArray turns this exception into an empty result, which get then reports as
      // an unknown object.
      throw new UnknownUidException(message);
    } else //400s:Operation failure
    if (statusCode == 408) { //Timeout
      closeResponse(response);
      throw new OperationTimeoutException(message);
    } else if (statusCode == 412) { //precondition
      closeResponse(response);
      throw new PreconditionFailedException(message);
    } else if (statusCode == 418) { //I'm a teapot
      closeResponse(response);
      throw new UnsupportedOperationException("Sorry, no cofee: " + message);
    } //any other status, including 500s
    else {
      closeResponse(response);
      throw new ConnectorException(message);
    }
  }

  protected void closeResponse(CloseableHttpResponse response) {
    try {
      response.close();
    } catch (IOException e) {
      // Close failures are only logged, so the status-mapped exception thrown next still reaches
      // the caller.
      LOGGER.warn(e, "Error when trying to close response: " + response, new Object[]{});
    }
  }

  /**
   * Clean resources used by the connector.
   */
  @Override
  public void dispose() {
    // The client is null if init never ran; a close error is logged and not rethrown.
    if (this.httpClient != null) {
      try {
        this.httpClient.close();
      } catch (IOException e) {
        LOGGER.error("Error closing HTTP client: {0}", e.getMessage(), e);
      }
    }
  }
}
