/*
 * Collects the query, field selection, sort, limit and offset of a search and turns them into a
 * GET request whose URI carries each as a URL parameter. Setters only store values and return the
 * builder for chaining; build reads them all at once, so values set for one request stay for the
 * next unless reset. Subclasses name the parameters, returning null for any the service lacks, and
 * define find and read on top of build.
 */
package fr.seltatix.openicf.connectors.jsonrest;

import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.bson.BsonDocument;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.identityconnectors.common.logging.Log;

/**
 * Builds GET requests whose query, fields, sort, limit and offset are passed
 * as URL parameters, the parameter names being given by implementations.
 */
public abstract class JsonRestRequestBuilder {

  protected static final Log LOGGER = Log.getLog(JsonRestRequestBuilder.class);
  /**
   * Any negative limit, this one included, means no limit parameter is sent.
   */
  public static final int NO_LIMIT = -1;
  /**
   * Base of every request URI; build appends the operation to it by string concatenation.
   */
  protected String path;
  protected BsonDocument query = null;
  protected BsonDocument fields = null;
  protected BsonDocument sort = null;
  protected int limit = NO_LIMIT;
  /**
   * 0 means start at the first item and sends no offset parameter.
   */
  protected int offset = 0;

  public JsonRestRequestBuilder(String pathPrefix) {
    this.path = pathPrefix;
  }

  /**
   * A null name from any of these getters drops that parameter from the URI.
   */
  protected abstract String getQueryParamName();

  protected abstract String getFieldsParamName();

  protected abstract String getSortParamName();

  protected abstract String getLimitParamName();

  protected abstract String getOffsetParamName();

  public JsonRestRequestBuilder setQuery(BsonDocument query) {
    this.query = query;
    return this;
  }

  public JsonRestRequestBuilder setFields(BsonDocument keys) {
    this.fields = keys;
    return this;
  }

  public JsonRestRequestBuilder setSort(BsonDocument sort) {
    this.sort = sort;
    return this;
  }

  public JsonRestRequestBuilder setLimit(int limit) {
    this.limit = limit;
    return this;
  }

  public JsonRestRequestBuilder setOffset(int skip) {
    this.offset = skip;
    return this;
  }

  public abstract HttpGet find() throws URISyntaxException;

  public abstract HttpGet read(String id) throws URISyntaxException;

  protected HttpGet build(final String operation) throws URISyntaxException {

    // Documents are written as strict JSON and the spaced key separator is compacted, so a query
    // written as {"a" : 1} is sent as {"a":1}.
    JsonWriterSettings jws = new JsonWriterSettings(JsonMode.STRICT, "", "");
    URIBuilder builder = new URIBuilder(path + operation);
    if (query != null && !query.isEmpty() && getQueryParamName() != null) { // default, all
      builder.setParameter(getQueryParamName(), query.toJson(jws).replace(" : ", ":"));
    }
    if (fields != null && !fields.isEmpty() && getFieldsParamName() != null) { // default, all
      builder.setParameter(getFieldsParamName(), fields.toJson(jws).replace(" : ", ":"));
    }
    if (sort != null && !sort.isEmpty() && getSortParamName() != null) { // default native order.
      builder.setParameter(getSortParamName(), sort.toJson(jws).replace(" : ", ":"));
    }
    // A limit of 0 is still sent; only negative values are omitted.
    if (limit >= 0 && getLimitParamName() != null) {
      builder.setParameter(getLimitParamName(), Integer.toString(limit));
    }
    // Offset is sent only when positive, so a first page carries no offset.
    if (offset > 0 && getOffsetParamName() != null) {
      builder.setParameter(getOffsetParamName(), Integer.toString(offset));
    }

    // URIBuilder encodes the parameter values; an invalid path plus operation throws
    // URISyntaxException.
    return new HttpGet(builder.build());
  }
}
