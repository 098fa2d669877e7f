package fr.seltatix.openicf.connectors.ccwebcluster;

/**
 * Interface with unix commands to manage the resource
 * 
 */
public interface CCwebclusterCommander {

    /**
     * Return the output of the unix command to get users
     * @param uid uid of the user to get, can be null
     * @return result of the unix command
     */
    public String getAllUsersOutput(String uid);

    /**
     * Return the output of the unix command
     * to get webserver attributes from a user
     * @param user the given user
     * @return result of the unix command
     */
    public String getServerAttributesOutput(CCwebclusterUser user) throws Exception;

    /**
     * Return the output of the unix command
     * to get the quota of the user's group
     * @param user the given user
     * @return result of the unix command
     */
    public String getQuotaOutput(CCwebclusterUser user) throws Exception;

    /**
     * Return the output of the unix command
     * to create a webserver in system
     * @param serverName servername to create
     * @param quota quota to create
     * @param webmaster webmaster username
     * @param adminEmail email of the server administrator
     * @param reallyDoIt true for creation
     * @return result of the unix command
     */
    public String doCreateOutput(String serverName, String quota, String webmaster, String adminEmail, boolean reallyDoIt);

    /**
     * Return the output of the unix command
     * to delete a webserver from system
     * @param user webmaster user to delete
     * @param reallyDoIt true for deletion
     * @return result of the unix command
     */
    public String doDeleteOutput(CCwebclusterUser user, boolean reallyDoIt);

    /**
     * Return the output of the unix command
     * to set a new password to a webmaster user
     * @param user webmaster user
     * @param newPassword new password to set
     * @param reallyDoIt true for execution
     * @return result of the unix command
     */
    public String doUpdatePasswordOutput(CCwebclusterUser user, String newPassword, boolean reallyDoIt);
}
