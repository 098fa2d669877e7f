/*
 * Exposes web accounts of a Linux host through the connector framework on top of SolarisConnector.
 * getUsers is the shared read path: it takes passwd entries from the commander, keeps those whose
 * home starts with /sites/, and fills in server name, admin email and quota from further commands.
 * Query, username resolution, delete and update all locate accounts through it. Create runs the
 * site creation script and takes the new uid from its output. init must run first, since it builds
 * both the commander and the error-handling map.
 */
package fr.seltatix.openicf.connectors.ccwebcluster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.identityconnectors.common.logging.Log;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.common.exceptions.AlreadyExistsException;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.InvalidCredentialException;
import org.identityconnectors.framework.common.exceptions.UnknownUidException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.ConnectorObjectBuilder;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.ResultsHandler;
import org.identityconnectors.framework.common.objects.ScriptContext;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.FilterTranslator;
import org.identityconnectors.framework.spi.Configuration;
import org.identityconnectors.framework.spi.ConnectorClass;
import org.identityconnectors.solaris.SolarisConfiguration;
import org.identityconnectors.solaris.SolarisConnection;
import org.identityconnectors.solaris.SolarisConnector;
import org.identityconnectors.solaris.attr.NativeAttribute;
import org.identityconnectors.solaris.operation.search.nodes.EqualsNode;
import org.identityconnectors.solaris.operation.search.nodes.Node;

/**
 * Main implementation of the CCwebcluster Connector
 * 
 */
@ConnectorClass(displayNameKey = "ccwebcluster.connector.display", configurationClass = SolarisConfiguration.class)
public class CCwebclusterConnector extends SolarisConnector {

    /**
     * Setup logging for the {@link CCwebclusterConnector}.
     */
    protected final static Log logger = Log.getLog(CCwebclusterConnector.class);

    /**
     * Operation Option to simulate a command
     * instead of executing it
     */
    public static final String OPTION_SIMULATE = "Simulate";

    /**
     * error handler to be used in executes on resource
     */
    protected HashMap<String, SolarisConnection.ErrorHandler> errorHandling;

    /**
     * Class that execute command on the resources
     */
    protected CCwebclusterCommander m_commander;

    /**
     * @see org.identityconnectors.framework.spi.Connector#init(org.identityconnectors.framework.spi.Configuration)
     */
    @Override
    public void init(Configuration cfg) {
        // super.init must come first so that getConnection() has a connection to hand to the
        // commander below.
        super.init(cfg);
        CCwebclusterErrorHandler errorHandler = new CCwebclusterErrorHandler();
        errorHandling = new HashMap<String, SolarisConnection.ErrorHandler>();
        // Output lines starting with ERROR or USAGE are routed to the handler, but only commands
        // sent through executeCommandWithErrorHandling use this map; commander calls run without
        // it.
        errorHandling.put("^ERROR.*$", errorHandler);
        errorHandling.put("^USAGE.*$", errorHandler);
        m_commander = new CCwebclusterCommanderImpl(getConnection());

    }

    /**
     * Scripting on connector is not implemented
     */
    public Object runScriptOnResource(final ScriptContext request, final OperationOptions options) {
        throw new UnsupportedOperationException();
    }

    /**
     * Creates a {@link CCwebclusterFilterTranslator}.
     * 
     * @param oclass ObjectClass to search
     * @param options {@link OperationOptions}
     * @return {@link CCwebclusterFilterTranslator} to translate search filters into search nodes.
     */
    public FilterTranslator<Node> createFilterTranslator(ObjectClass oclass, OperationOptions options) {
        return new CCwebclusterFilterTranslator(oclass);
    }

    // ***************************************************************
    /**
     * Resolves the given username into an account identifier.
     * 
     * @param objectClass
     *            should always be ACCOUNT.
     * @param username
     *            to be resolved
     * @param options
     *            {@link OperationOptions}
     * @return uid of the user
     * @throws UnknownUidException if the username doesn't match to an <code>ObjectClass.ACCOUNT</code>.
     */
    public Uid resolveUsername(ObjectClass objectClass, String username, OperationOptions options) {
        // A null username is treated as bad credentials rather than as an unknown user.
        if (username == null) {
            throw new InvalidCredentialException("Username can't be null.");
        }
        if (objectClass.is(ObjectClass.ACCOUNT_NAME)) {
            ArrayList<String> values = new ArrayList<String>(1);
            values.add(username);
            // The EqualsNode on NAME makes getUsers ask getent for that single name. Only web
            // users survive filtering, so a name that exists outside /sites/ still ends in
            // UnknownUidException.
            List<CCwebclusterUser> uList = getUsers(null, new EqualsNode(NativeAttribute.NAME, false, values));
            if (uList.size() == 0) {
                throw new UnknownUidException("Unknown user: " + username);
            } else if (uList.size() > 1) {
                throw new ConnectorException("user " + username + " has more than 1 uid");
            }
            // The Uid is the decimal passwd uid, so uid 1001 becomes "1001", the same form
            // executeQuery reports.
            return new Uid(Integer.toString(uList.get(0).getUid()));
        } else {
            throw new UnsupportedOperationException("ObjectClass: '" + objectClass.getObjectClassValue() + "' is not supported by ResolveUsernameOp.");
        }
    }

    /**
     * Executes a query
     * 
     * @param objectClass
     *            object class to search for
     * @param filter
     *            search node, may be null
     * @param handler
     *            {@link ResultsHandler}
     * @param options
     *            {@link OperationOptions}
     */
    public void executeQuery(ObjectClass objectClass, Node filter, ResultsHandler handler, OperationOptions options) {
        if (objectClass.is(ObjectClass.ACCOUNT_NAME)) {
            // Only an EqualsNode on NAME narrows the lookup; any other filter, or none, lists
            // every web user. Other object classes return no results.
            List<CCwebclusterUser> uList = getUsers(null, filter);
            // One builder is reused for every user, and each pass sets the same attributes again
            // before building.
            ConnectorObjectBuilder builder = new ConnectorObjectBuilder().setObjectClass(objectClass);
            for (CCwebclusterUser user : uList) {
                builder.addAttribute(Name.NAME, new Object[] { user.getName() });
                builder.addAttribute(Uid.NAME, new Object[] { Integer.toString(user.getUid()) });
                builder.addAttribute(AttributeBuilder.build(CCwebclusterUser.USER_NAME, new Object[] { user.getFullName() }));
                builder.addAttribute(AttributeBuilder.build(CCwebclusterUser.USER_HOME, new Object[] { user.getHome() }));
                builder.addAttribute(AttributeBuilder.build(CCwebclusterUser.USER_SHELL, new Object[] { user.getShell() }));
                builder.addAttribute(AttributeBuilder.build(CCwebclusterUser.USER_GID, new Object[] { Integer.toString(user.getGid()) }));
                builder.addAttribute(AttributeBuilder.build(CCwebclusterUser.ADMIN_EMAIL, new Object[] { user.getAdminEmail() }));
                builder.addAttribute(AttributeBuilder.build(CCwebclusterUser.SERVER_NAME, new Object[] { user.getServerName() }));
                // The quota is an empty string when the quota lookup failed for this user.
                builder.addAttribute(AttributeBuilder.build(CCwebclusterUser.QUOTA, new Object[] { user.getQuota() }));
                handler.handle(builder.build());
            }
        }
    }

    /**
     * @see org.identityconnectors.framework.spi.operations.CreateOp#create(org.identityconnectors.framework.common.objects.ObjectClass,
     *      java.util.Set,
     *      org.identityconnectors.framework.common.objects.OperationOptions)
     */
    public Uid create(ObjectClass objectClass, final Set<Attribute> createAttributes, OperationOptions options) {
        if (!objectClass.is(ObjectClass.ACCOUNT_NAME)) {
            throw new UnsupportedOperationException();
        }
        String webmaster = null;
        String serverName = null;
        String adminEmail = null;
        // Used when the request carries no Quota attribute.
        String quota = "50M"; // default quota
        boolean reallyDoIt = true;

        // exract options parameters
        if (options.getOptions().containsKey(OPTION_SIMULATE) && (Boolean) options.getOptions().get(OPTION_SIMULATE)) {
            reallyDoIt = false;
        }

        // The Name attribute gives the webmaster, and the other three fields take the first value
        // of the matching attribute. Attributes with any other name are ignored.
        for (Attribute ca : createAttributes) {
            if (ca instanceof Name) {
                webmaster = ((Name) ca).getNameValue();
            } else if (ca.getName().equals(CCwebclusterUser.SERVER_NAME)) {
                serverName = ca.getValue().get(0).toString();
            } else if (ca.getName().equals(CCwebclusterUser.ADMIN_EMAIL)) {
                adminEmail = ca.getValue().get(0).toString();
            } else if (ca.getName().equals(CCwebclusterUser.QUOTA)) {
                quota = ca.getValue().get(0).toString();
            }
        }
        if (webmaster == null) {
            throw new ConnectorException("USER is missing");
        }
        if (adminEmail == null) {
            throw new ConnectorException("EMAIL is missing");
        }
        // With no ServerName attribute the site is named after the webmaster, so webmaster web1
        // gets server web1.
        if (serverName == null) {
            serverName = webmaster;
        }
        String out = m_commander.doCreateOutput(serverName, quota, webmaster, adminEmail, reallyDoIt);

        // PARSE "out"
        String createdUid;
        // The first line containing uid: decides the result: the text after its first colon,
        // trimmed, must be all digits. So "uid: 1042" yields Uid "1042", while "uid: abc" fails. A
        // line mentioning already exists that comes earlier ends in AlreadyExistsException.
        String[] lines = out.split("\n");
        for (String line : lines) {
            if (line.contains("uid:")) {
                createdUid = line.split(":")[1].trim();
                if (createdUid.matches("^\\d+$")) {
                    return new Uid(createdUid);
                } else {
                    throw new ConnectorException("Uid is not numeric");
                }
            } else if (line.contains("already exists")) {
                throw new AlreadyExistsException(serverName);
            }
        }
        // Neither marker was found, so the first output line becomes the error message; empty
        // output gives an empty message.
        throw new ConnectorException(lines[0]);
    }

    /**
     * @see org.identityconnectors.framework.spi.operations.DeleteOp#delete(org.identityconnectors.framework.common.objects.ObjectClass,
     *      org.identityconnectors.framework.common.objects.Uid,
     *      org.identityconnectors.framework.common.objects.OperationOptions)
     */
    public void delete(ObjectClass objectClass, Uid uid, OperationOptions options) {
        if (!objectClass.is(ObjectClass.ACCOUNT_NAME)) {
            throw new UnsupportedOperationException();
        }
        boolean reallyDoIt = true;
        // extract option from operation options
        if (options.getOptions().containsKey(OPTION_SIMULATE) && (Boolean) options.getOptions().get(OPTION_SIMULATE)) {
            reallyDoIt = false;
        }
        // The account must resolve to a web user first, or UnknownUidException is thrown before
        // any delete command. The delete output is not examined.
        CCwebclusterUser user = getUserByUid(uid);
        m_commander.doDeleteOutput(user, reallyDoIt);
    }

    /**
     * @see org.identityconnectors.framework.spi.operations.UpdateOp#update(org.identityconnectors.framework.common.objects.ObjectClass,
     *      org.identityconnectors.framework.common.objects.Uid,
     *      java.util.Set,
     *      org.identityconnectors.framework.common.objects.OperationOptions)
     */
    public Uid update(ObjectClass objectClass, Uid uid, Set<Attribute> replaceAttributes, OperationOptions options) {
        if (!objectClass.is(ObjectClass.ACCOUNT_NAME)) {
            throw new UnsupportedOperationException();
        }

        // The lookup runs before the attributes are checked, so an unknown uid fails before an
        // unsupported attribute does.
        CCwebclusterUser user = getUserByUid(uid);

        String newPassword = null;
        // Password is the only attribute accepted, and any other name rejects the whole update
        // before a command runs. If Password appears more than once, the last value wins.
        for (Attribute ca : replaceAttributes) {
            if (ca.getName().equals(CCwebclusterUser.PASSWORD)) {
                newPassword = ca.getValue().get(0).toString();
            } else {
                throw new UnsupportedOperationException("Attribute cannot be modified: " + ca.getName());
            }
        }
        // extract option from operation options
        boolean reallyDoIt = true;
        if (options.getOptions().containsKey(OPTION_SIMULATE) && (Boolean) options.getOptions().get(OPTION_SIMULATE)) {
            reallyDoIt = false;
        }
        try {
            // The command output is discarded and the incoming uid is returned unchanged.
            // UnknownUidException passes through, and any other failure is wrapped.
            m_commander.doUpdatePasswordOutput(user, newPassword, reallyDoIt);
            return uid;
        } catch (UnknownUidException uue) {
            throw uue;
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
    }

    /**
     * @see org.identityconnectors.framework.spi.operations.AuthenticateOp#authenticate(org.identityconnectors.framework.common.objects.ObjectClass,
     *      java.lang.String,
     *      org.identityconnectors.common.security.GuardedString,
     *      org.identityconnectors.framework.common.objects.OperationOptions)
     */
    public Uid authenticate(ObjectClass objectClass, String username, GuardedString password, OperationOptions options) {
        throw new UnsupportedOperationException();
    }

    /**
     * @see org.identityconnectors.framework.spi.operations.TestOp#test()
     */
    public void test() {
        String out = null;
        try {
            // Runs through the error-handled path, and the output must equal Linux exactly for the
            // test to pass.
            out = executeCommandWithErrorHandling("uname");
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
        if (!"Linux".equals(out)) {
            throw new ConnectorException(out);
        }
    }

    /**
     * Gets a list of web users from the connected server.
     * 
     * @return List of CCwebcluster user objects.
     */
    protected List<CCwebclusterUser> getUsers(String uid, Node filter) {
        // The uid argument can be a login name or a numeric id, as getent accepts both; an
        // EqualsNode on NAME overrides it. Each output line is parsed on its own: malformed
        // entries are logged and skipped, non-web users are dropped, and failures reading conf or
        // quota are logged while the user is kept with empty defaults.
        List<CCwebclusterUser> selectedUsers = new ArrayList<CCwebclusterUser>();
        // get the attribute from the filter
        if (filter != null && filter instanceof EqualsNode && ((EqualsNode) filter).getAttributeName().equals(NativeAttribute.NAME)) {
            uid = ((EqualsNode) filter).getSingleValue();
        }
        String out = m_commander.getAllUsersOutput(uid);
        String[] lines = out.split("\n");
        for (String line : lines) {
            try {
                CCwebclusterUser user = new CCwebclusterUser(line);
                if (user.isWebUser()) {
                    try {
                        // An invalid admin email in the conf file makes setAdminEmail throw, which
                        // lands in this catch and leaves the email empty.
                        user.setConfAttributes(m_commander.getServerAttributesOutput(user));
                    } catch (Exception e) {
                        logger.warn("[SERVER_ATTRIBUTES/" + user.getName()
                                + "] " + e.getMessage());
                    }
                    try {
                        // The quota line is split on single whitespace characters and the third
                        // token is kept, so "1001\t50M\t60M" gives 60M. A line with fewer than
                        // three tokens throws and is logged here.
                        user.setQuota(m_commander.getQuotaOutput(user).split("\\s")[2]);
                    } catch (Exception e) {
                        logger.warn("[QUOTA/" + user.getName()
                                + "]" + e.getMessage());
                    }
                    selectedUsers.add(user);
                }
            } catch (ConnectorException ce) {
                logger.warn(ce.getMessage());
            }
        }
        return selectedUsers;
    }

    /**
     * Returns the first web user getent reports for the uid value, whether that value is a numeric
     * id or a login name.
     */
    protected CCwebclusterUser getUserByUid(Uid uid) throws UnknownUidException {
        // does not fail when uid is not numeric
        List<CCwebclusterUser> uList = getUsers(uid.getUidValue(), null);
        if (uList.size() < 1) {
            throw new UnknownUidException(uid.getUidValue());
        }
        return uList.get(0);
    }

    /**
     * Exceute the unix command with previously registered errorhandling procedure.
     * 
     * @param cmd
     *            Command to execute
     * @return output
     */
    private String executeCommandWithErrorHandling(String cmd) {
        // Output lines matching the ERROR or USAGE patterns registered in init are passed to
        // CCwebclusterErrorHandler, which throws.
        return getConnection().executeCommand(cmd, errorHandling, Collections.<String> emptySet());
    }
}
