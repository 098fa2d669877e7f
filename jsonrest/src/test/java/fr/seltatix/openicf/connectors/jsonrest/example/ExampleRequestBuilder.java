/*
 * Gives the shared JsonRestRequestBuilder the service's parameter names for query, returned keys,
 * sort, limit and offset. It also adds the two request paths under the prefix given at
 * construction: "find.json" for searches and "<id>.json" for reads by id.
 */
package fr.seltatix.openicf.connectors.jsonrest.example;

import fr.seltatix.openicf.connectors.jsonrest.JsonRestRequestBuilder;

import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpGet;

/**
 * Builds <path>find.json and <path><id>.json requests with the service's query, keys, sort, limit
 * and skip parameters.
 */
public class ExampleRequestBuilder extends JsonRestRequestBuilder {

  public ExampleRequestBuilder(String pathPrefix) {
    super(pathPrefix);
  }

  @Override
  protected String getQueryParamName() {
    return "query";
  }

  @Override
  protected String getFieldsParamName() {
    return "keys";
  }

  @Override
  protected String getSortParamName() {
    return "sort";
  }

  @Override
  protected String getLimitParamName() {
    return "limit";
  }

  @Override
  protected String getOffsetParamName() {
    return "skip";
  }

  @Override
  public HttpGet find() throws URISyntaxException {
    return build("find.json");
  }

  @Override
  public HttpGet read(String id) throws URISyntaxException {
    // Under the prefix "/v1/accounts/v1/", reading id "1" builds a GET on
    // "/v1/accounts/v1/1.json".
    return build(id + ".json");
  }
}
