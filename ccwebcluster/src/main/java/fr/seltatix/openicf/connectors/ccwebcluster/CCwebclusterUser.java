package fr.seltatix.openicf.connectors.ccwebcluster;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.identityconnectors.framework.common.exceptions.ConnectorException;

/**
 * Objects that hold the main information of a ccwebcluster user
 * 
 */
public class CCwebclusterUser {

    /**
     * Name of user fields in ConnectorObjects
     */
    public static final String USER_GID = "Gid";
    public static final String USER_NAME = "FullName";
    public static final String USER_HOME = "Home";
    public static final String USER_SHELL = "Shell";
    public static final String ADMIN_EMAIL = "AdminEmail";
    public static final String SERVER_NAME = "ServerName";
    public static final String QUOTA = "Quota";
    public static final String PASSWORD = "Password";

    /**
     * User Login name
     */
    private String name;

    /**
     * User's uid
     */
    private int uid;

    private int gid;

    private String fullName;

    private String home;

    private String shell;

    private String serverName = "";

    private String adminEmail = "";

    private String quota = "";

    /**
     * Parse passwd entry
     * 
     * @param passwdEntry
     *            Entry in /etc/passwd beween ":" separated fields
     */
    public CCwebclusterUser(String passwdEntry) {
        // The limit -1 keeps trailing empty fields, so an entry with an empty shell (the default
        // shell) has its 7 fields. A valid entry looks like web1:x:1001:1001:Web One:/sites/web1:/bin/bash.
        String[] fields = passwdEntry.split(":", -1);
        if (fields.length != 7) {
            throw new ConnectorException("Could not build user with:" + passwdEntry);
        }
        this.name = fields[0];
        try {
            // The uid and gid must parse as integers, or the entry is rejected with
            // ConnectorException.
            this.uid = Integer.parseInt(fields[2]);
        } catch (NumberFormatException nfe) {
            throw new ConnectorException("Invalid value for UID must be numeric");
        }
        try {
            setGid(Integer.parseInt(fields[3]));
        } catch (NumberFormatException nfe) {
            throw new ConnectorException("Invalid value for GID must be numeric");
        }
        setFullName(fields[4]);
        this.home = fields[5];
        this.shell = fields[6];
    }

    /**
     * Webusers have Home directory /sites
     * @return true if the user is a webuser
     */
    public boolean isWebUser() {
        // The trailing slash is required: a home of "/sites" or "/sitesX" does not count as a web
        // user.
        return this.home.startsWith("/sites/");
    }

    /**
     * @return apache configuration file of the server
     */
    public String getConfFileName() {
        // For example, web1 maps to /sites/conf/web1.conf.
        return "/sites/conf/" + getName() + ".conf";
    }

    /**
     * Set server attributes from apache configuration file
     * @param out content of apache configuration file
     */
    public void setConfAttributes(String out) {
        String[] confLines = out.split("\n");
        for (String confLine : confLines) {
            setConfAttribute(confLine);
        }
    }

    /**
     * @param confEntry Line of apache configuration file
     */
    public void setConfAttribute(String confEntry) {
        // This test runs before trimming, so an indented "#" line is not skipped here. It is
        // ignored only because its key matches nothing.
        if (confEntry.startsWith("#")) {
            return;
        }
        confEntry = confEntry.trim();
        if (confEntry.length() == 0) {
            return;
        }
        // Splits at the first space into key and value. Only the keys ServerName and AdminEmail
        // are used.
        String[] confAttr = confEntry.split(" ", 2);
        if (confAttr[0].equals(SERVER_NAME)) {
            setServerName(confAttr[1]);
        } else if (confAttr[0].equals(ADMIN_EMAIL)) {
            // An invalid address throws here. The caller's catch stops processing at this line, so
            // any later configuration lines are not applied.
            setAdminEmail(confAttr[1]);
        }
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the uid
     */
    public int getUid() {
        return uid;
    }

    /**
     * @return the gid
     */
    public int getGid() {
        return gid;
    }

    /**
     * @param gid the gid to set
     */
    public void setGid(int gid) {
        this.gid = gid;
    }

    /**
     * @return the fullName
     */
    public String getFullName() {
        return fullName;
    }

    /**
     * @param fullName the fullName to set
     */
    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    /**
     * @return the serverName
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * @param serverName the serverName to set
     */
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * @return the adminEmail
     */
    public String getAdminEmail() {
        return adminEmail;
    }

    /**
     * @param adminEmail the adminEmail to set
     */
    public void setAdminEmail(String adminEmail) {
        Pattern bracketed = Pattern.compile("(^.*<)(.*)(>.*$)");
        Matcher bracketedMatcher = bracketed.matcher(adminEmail);
        if (bracketedMatcher.matches()) {
            adminEmail = bracketedMatcher.group(2);
        }
        adminEmail = adminEmail.replace("\"", "");
        Pattern emailPattern = Pattern.compile("^['A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$");
        Matcher emailMatcher = emailPattern.matcher(adminEmail.toUpperCase());
        if (!emailMatcher.matches()) {
            throw new ConnectorException("Invalid email: " + adminEmail);
        }
        this.adminEmail = adminEmail;
    }

    /**
     * @return the home
     */
    public String getHome() {
        return home;
    }

    /**
     * @return the shell
     */
    public String getShell() {
        return shell;
    }

    /**
     * @return the quota
     */
    public String getQuota() {
        return quota;
    }

    /**
     * @param quota the quota to set
     */
    public void setQuota(String quota) {
        this.quota = quota;
    }

    /**
     * Generates a solaris passwd entry with the connector object
     * 
     * @return Passwd entry of this user
     */
    public String passwdEntry() {
        // Builds a passwd line with "x" in the password field and the seven fields in the usual
        // passwd order.
        return getName() + ":x:" + getUid() + ':' + getGid() + ':' + getFullName() + ':' + getHome() + ':'
                + getShell();
    }

    /**
     * @param o
     *            The object to be compared
     * @return True if the object is the same class with the same uid
     */
    public boolean equals(Object o) {
        // Two users are equal when their uid matches, whatever the other fields hold.
        if (o == null) {
            return false;
        }
        if (!(o instanceof CCwebclusterUser)) {
            return false;
        }
        return (((CCwebclusterUser) o).getUid() == getUid());
    }
}
