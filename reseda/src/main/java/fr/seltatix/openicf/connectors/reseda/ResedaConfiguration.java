/*
 * Connector configuration that adds nothing to the inherited REST settings, such as the service
 * address.
 */
package fr.seltatix.openicf.connectors.reseda;

import com.evolveum.polygon.rest.AbstractRestConfiguration;

public class ResedaConfiguration extends AbstractRestConfiguration {
}
