// Stand-in for org.identityconnectors.solaris.SolarisConfiguration (not served by any registry),
// written from its callers in this project: the web cluster host is this machine, so no property
// is read.
package org.identityconnectors.solaris;

import org.identityconnectors.framework.spi.AbstractConfiguration;

/**
 * Configuration of a connector commanding the web cluster host through its shell.
 */
public class SolarisConfiguration extends AbstractConfiguration {

    /**
     * Nothing to check: commands run on this machine.
     */
    @Override
    public void validate() {
    }
}
