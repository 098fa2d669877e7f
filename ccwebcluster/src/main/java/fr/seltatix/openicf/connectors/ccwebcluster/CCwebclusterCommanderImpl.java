/*
 * Builds shell command strings and runs them over the SolarisConnection given at construction,
 * returning the raw command output for the connector to parse. The lookup methods read passwd
 * entries, a per-user conf file and the quota table. The create, delete and password methods
 * change the system only when reallyDoIt is true. When it is false, creation runs a simulation
 * script, while delete and password return an empty string without running anything.
 */
package fr.seltatix.openicf.connectors.ccwebcluster;

import java.io.FileNotFoundException;

import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.solaris.SolarisConnection;

/**
 * Interface with unix commands to manage the resource
 * 
 */
public class CCwebclusterCommanderImpl implements CCwebclusterCommander {

    /**
     * Connection with unix system
     */
    private SolarisConnection m_conn;

    /**
     * Explicite constructor
     */
    public CCwebclusterCommanderImpl(SolarisConnection conn) {
        // Every command in this class goes through this one connection, which the connector shares
        // from its own getConnection().
        this.m_conn = conn;
    }

    /**
     * Quotes a value as a single shell argument
     */
    private static String shellQuote(String value) {
        // Wraps the value in single quotes and turns each embedded quote into '\'' so the shell
        // sees one literal argument; O'Neil becomes 'O'\''Neil'. A null value is quoted as the
        // text null.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * @see fr.seltatix.openicf.connectors.ccwebcluster.CCwebclusterCommander#getAllUsersOutput(String)
     */
    public String getAllUsersOutput(String uid) {
        String cmd = "getent passwd";
        // With a null uid every passwd entry is listed. Otherwise getent returns only the entry
        // matching that name or numeric uid.
        if (uid != null) {
            cmd += " " + shellQuote(uid);
        }
        try {
            // Any failure of the lookup is rethrown as a ConnectorException wrapping the cause.
            return m_conn.executeCommand(cmd);
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
    }

    /**
     * @see fr.seltatix.openicf.connectors.ccwebcluster.CCwebclusterCommander#getServerAttributesOutput(CCwebclusterUser)
     */
    public String getServerAttributesOutput(CCwebclusterUser user) throws Exception {
        // The test prints OK only when the file exists, so empty output means the conf file is
        // absent; getUsers catches the resulting exception and logs it.
        String cmd = "[ -f \"" + user.getConfFileName() + "\" ] && echo OK";
        if (m_conn.executeCommand(cmd).isEmpty()) {
            throw new FileNotFoundException("FileNotFound: " + user.getConfFileName());
        }
        // Keeps conf lines containing Server and drops any line with an opening brace;
        // setConfAttributes then reads name and value from each kept line.
        cmd = "grep Server " + user.getConfFileName() + "| grep -v '{'";
        return m_conn.executeCommand(cmd);
    }

    /**
     * @see fr.seltatix.openicf.connectors.ccwebcluster.CCwebclusterCommander#getQuotaOutput(CCwebclusterUser)
     */
    public String getQuotaOutput(CCwebclusterUser user) throws Exception {
        // Anchoring on the gid followed by whitespace stops gid 10 from matching a line for gid
        // 100.
        String cmd = "cat /vol0/etc/quotas | grep '^" + user.getGid() + "[[:space:]]'";
        String result = m_conn.executeCommand(cmd);
        if (result.isEmpty()) {
            throw new Exception("Group has no quota in /vol0/etc/quotas: " + user.getGid());
        }
        return result;
    }

    /**
     * @see fr.seltatix.openicf.connectors.ccwebcluster.CCwebclusterCommander#doCreateOutput(String, String, String, String, boolean)
     */
    public String doCreateOutput(String serverName, String quota, String webmaster, String adminEmail, boolean reallyDoIt) {
        String cmd = "/bin/bash";
        if (!reallyDoIt) {
            cmd += " /home/webadmin/simulateCreate.sh ";
        } else {
            cmd += " /soft/admin/scripts/createWebSite.bash ";
        }
        cmd += shellQuote(serverName) + " " + shellQuote(quota) + " " + shellQuote(webmaster) + " " + shellQuote(adminEmail);
        try {
            // ConnectorException is rethrown unchanged so its message reaches the caller; any
            // other failure is wrapped.
            return m_conn.executeCommand(cmd);
        } catch (ConnectorException ce) {
            // Throw ConnectorException for already exists or script error
            throw ce;
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
    }

    /**
     * @see fr.seltatix.openicf.connectors.ccwebcluster.CCwebclusterCommander#doDeleteOutput(CCwebclusterUser, boolean)
     */
    public String doDeleteOutput(CCwebclusterUser user, boolean reallyDoIt) {
        String cmd = "cd /soft/admin/scripts/ && ./deleteWebSite.bash " + user.getName();
        // In simulation nothing runs and the result is an empty string.
        return reallyDoIt ? m_conn.executeCommand(cmd) : "";
    }

    /**
     * @see fr.seltatix.openicf.connectors.ccwebcluster.CCwebclusterCommander#doUpdatePasswordOutput(CCwebclusterUser, String, boolean)
     */
    public String doUpdatePasswordOutput(CCwebclusterUser user, String newPassword, boolean reallyDoIt) {
        // User name and password travel as one quoted name:password line piped to chpasswd. The
        // command runs only when reallyDoIt is true and a password was given; otherwise an empty
        // string is returned.
        String cmd = "printf '%s\\n' " + shellQuote(user.getName() + ":" + newPassword) + " | chpasswd";
        return reallyDoIt && newPassword != null ? m_conn.executeCommand(cmd) : "";
    }
}
