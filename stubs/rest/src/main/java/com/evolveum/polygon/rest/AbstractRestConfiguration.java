// Stand-in for com.evolveum.polygon.rest.AbstractRestConfiguration (not served by any registry),
// written from its callers in this project: only the service address is read.
package com.evolveum.polygon.rest;

import org.identityconnectors.framework.spi.AbstractConfiguration;
import org.identityconnectors.framework.spi.ConfigurationProperty;

/**
 * Configuration of a connector reaching a REST service: the base URL of the service.
 */
public class AbstractRestConfiguration extends AbstractConfiguration {

    /**
     * The service base URL, e.g. http://127.0.0.1:8080
     */
    private String serviceAddress;

    @ConfigurationProperty(order = 1, required = true)
    public String getServiceAddress() {
        return serviceAddress;
    }

    public void setServiceAddress(String serviceAddress) {
        this.serviceAddress = serviceAddress;
    }

    /**
     * No validation is performed.
     */
    @Override
    public void validate() {
    }
}
