/*
 * Supplies JAAS with a Kerberos login entry built in code: whatever application name is asked for,
 * getAppConfigurationEntry answers with one required Krb5LoginModule entry that reads keys from a
 * keytab and never prompts, using the keytab path and principal given to the constructor.
 */
package fr.seltatix.openicf.connectors.remctl;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * JAAS configuration whose single Krb5LoginModule entry logs in from a keytab, so that no JAAS file
 * is needed by the JVM.
 */
public class JaasKrb5KeytabConfiguration extends Configuration {

    private final String keyTab;
    private final String principal;

    public JaasKrb5KeytabConfiguration(String keyTab, String principal) {
        this.keyTab = keyTab;
        this.principal = principal;
    }

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        Map<String, String> options = new HashMap<String, String>();
        options.put("useKeyTab", "true");
        options.put("storeKey", "true");
        options.put("doNotPrompt", "true");
        options.put("isInitiator", "true");
        // A null keytab or principal leaves that option out of the map rather than storing a null
        // value under it.
        if (keyTab != null) {
            options.put("keyTab", keyTab);
        }
        if (principal != null) {
            options.put("principal", principal);
        }
        return new AppConfigurationEntry[] {
                new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
    }
}
