// Stand-in for com.evolveum.polygon.rest.AbstractRestConnector (not served by any registry),
// written from its callers in this project: init builds the HTTP client (Apache httpclient),
// getConfiguration, getHttpClient, processResponseErrors and dispose.
package com.evolveum.polygon.rest;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.UnknownUidException;
import org.identityconnectors.framework.spi.Configuration;
import org.identityconnectors.framework.spi.Connector;

/**
 * Base of a connector reaching a REST service through one HTTP client.
 *
 * @param <C> the configuration class of the connector
 */
public abstract class AbstractRestConnector<C extends AbstractRestConfiguration> implements Connector {

    private static final Log LOGGER = Log.getLog(AbstractRestConnector.class);

    private C configuration;

    private CloseableHttpClient httpClient;

    @Override
    public C getConfiguration() {
        return configuration;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void init(Configuration configuration) {
        this.configuration = (C) configuration;
        this.httpClient = HttpClientBuilder.create().build();
    }

    public CloseableHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Returns for a 2xx status. Otherwise the response is read and closed, then 404 is thrown as
     * UnknownUidException and any other status as ConnectorException.
     */
    public void processResponseErrors(CloseableHttpResponse response) {
        final int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode >= 200 && statusCode <= 299) {
            return;
        }
        String responseBody = null;
        try {
            responseBody = EntityUtils.toString(response.getEntity());
            response.close();
        } catch (IOException e) {
            LOGGER.warn("cannot read response body: {0}", e);
        }
        final String message = "HTTP error " + statusCode + " " + response.getStatusLine().getReasonPhrase()
                + " : " + responseBody;
        LOGGER.error("{0}", message);
        if (statusCode == 404) {
            throw new UnknownUidException(message);
        }
        throw new ConnectorException(message);
    }

    @Override
    public void dispose() {
        if (httpClient != null) {
            try {
                httpClient.close();
            } catch (IOException e) {
                LOGGER.error("Error closing HTTP client: {0}", e.getMessage());
            }
            httpClient = null;
        }
    }
}
