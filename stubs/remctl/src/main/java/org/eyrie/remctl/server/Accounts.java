/*
 * Stand-in for the commands behind the remctl servers (NIS scripts, kadmin-logon, logond for AFS
 * and PTS, Coloss last logons): keeps NIS users and groups, Kerberos principals, AFS homes, PTS
 * users and groups, and last logons in memory, seeded from a data file, and answers each command in
 * the shape its callers parse. A change is seen by the next command.
 *
 * Seed file, one entry a line ('#' starts a comment):
 *   homeroot <path>                     root of new homes (default /afs/example.org/home)
 *   quota <blocks>                      quota of new AFS homes (default 1000000)
 *   group <name> <gid>                  a NIS group, also a PTS group
 *   passwd <login:x:uid:gid:gecos:home:shell>
 *   member <login> <group>...           NIS secondary groups
 *   principal <login> <principal-expires> <password-expires>   yyyy-MM-dd or never
 *   home <login> <path> <quota> <used>  AFS home
 *   pts <login> <id> [group]...         PTS user and its PTS groups
 *   lastlogon <login> <instant>         e.g. 2024-05-01T10:00:00Z
 */
package org.eyrie.remctl.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class Accounts {

    /** Days until the password of a new principal expires. */
    private static final int PASSWORD_LIFETIME_DAYS = 365;
    private static final String NEVER = "never";

    static class Reply {
        final int status;
        final String stdOut;
        final String stdErr;

        Reply(int status, String stdOut, String stdErr) {
            this.status = status;
            this.stdOut = stdOut;
            this.stdErr = stdErr;
        }
    }

    /** A failed command: its message goes to stderr with status 1. */
    private static class Failure extends Exception {
        private static final long serialVersionUID = 1L;

        Failure(String message) {
            super(message);
        }
    }

    private static class NisUser {
        String login;
        long uid;
        long gid;
        String gecos;
        String home;
        String shell;
        final Set<String> groups = new LinkedHashSet<String>();

        String passwd() {
            return login + ":x:" + uid + ":" + gid + ":" + gecos + ":" + home + ":" + shell;
        }
    }

    private static class Principal {
        String principalExpires;
        String passwordExpires;
    }

    private static class Home {
        String path;
        long quota;
        long used;
    }

    private String homeRoot = "/afs/example.org/home";
    private long defaultQuota = 1000000L;
    private final Map<String, Long> groupGids = new TreeMap<String, Long>();
    private final Map<String, NisUser> nisUsers = new TreeMap<String, NisUser>();
    private final Map<String, Principal> principals = new TreeMap<String, Principal>();
    private final Map<String, Home> homes = new TreeMap<String, Home>();
    private final Map<String, Long> ptsUsers = new TreeMap<String, Long>();
    private final Map<String, Set<String>> ptsMembers = new TreeMap<String, Set<String>>();
    private final Map<String, Long> lastLogons = new TreeMap<String, Long>();

    void load(String seedFile) throws IOException {
        int number = 0;
        for (String line : Files.readAllLines(Paths.get(seedFile), StandardCharsets.UTF_8)) {
            number++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                loadLine(line);
            } catch (Failure | RuntimeException e) {
                throw new IOException(seedFile + " line " + number + ": " + e.getMessage(), e);
            }
        }
    }

    private void loadLine(String line) throws Failure {
        String[] words = line.split("\\s+");
        List<String> args = Arrays.asList(words).subList(1, words.length);
        switch (words[0]) {
            case "homeroot":
                homeRoot = args.get(0);
                break;
            case "quota":
                defaultQuota = Long.parseLong(args.get(0));
                break;
            case "group":
                groupGids.put(args.get(0), Long.valueOf(args.get(1)));
                ptsMembers.put(args.get(0), new LinkedHashSet<String>());
                break;
            case "passwd":
                String[] fields = line.substring("passwd".length()).trim().split(":", -1);
                if (fields.length != 7) {
                    throw new Failure("passwd entry needs 7 fields");
                }
                NisUser user = new NisUser();
                user.login = fields[0];
                user.uid = Long.parseLong(fields[2]);
                user.gid = Long.parseLong(fields[3]);
                groupName(user.gid);
                user.gecos = fields[4];
                user.home = fields[5];
                user.shell = fields[6];
                nisUsers.put(user.login, user);
                break;
            case "member":
                addNisGroups(args);
                break;
            case "principal":
                Principal principal = new Principal();
                principal.principalExpires = checkDate(args.get(1));
                principal.passwordExpires = checkDate(args.get(2));
                principals.put(args.get(0), principal);
                break;
            case "home":
                Home home = new Home();
                home.path = args.get(1);
                home.quota = Long.parseLong(args.get(2));
                home.used = Long.parseLong(args.get(3));
                homes.put(args.get(0), home);
                break;
            case "pts":
                ptsUsers.put(args.get(0), Long.valueOf(args.get(1)));
                for (String group : args.subList(2, args.size())) {
                    ptsGroup(group).add(args.get(0));
                }
                break;
            case "lastlogon":
                lastLogons.put(args.get(0), Instant.parse(args.get(1)).toEpochMilli());
                break;
            default:
                throw new Failure("unknown entry " + words[0]);
        }
    }

    /**
     * Runs one command given as its tokens.
     */
    synchronized Reply run(List<String> tokens) {
        if (tokens.isEmpty()) {
            return new Reply(1, "", "No command given\n");
        }
        String command = tokens.get(0);
        List<String> args = tokens.subList(1, tokens.size());
        try {
            switch (command) {
                case "echo":
                    return ok(String.join(" ", args));
                case "kadmin-logon":
                    return kadmin(args);
                case "logond":
                    return logond(args);
                case "coloss_last_logon_per_user":
                    return lastLogon(args);
                default:
                    return nis(command, withoutOptions(args));
            }
        } catch (Failure | RuntimeException e) {
            return new Reply(1, "", e.getMessage() + "\n");
        }
    }

    private static Reply ok(String stdOut) {
        return new Reply(0, stdOut + "\n", "");
    }

    /**
     * NIS commands take the configured options (tokens starting with '-', such as -n) before their
     * arguments: they are accepted and skipped.
     */
    private static List<String> withoutOptions(List<String> args) {
        int first = 0;
        while (first < args.size() && args.get(first).startsWith("-")) {
            first++;
        }
        return args.subList(first, args.size());
    }

    // ---------------------------------------------------------------- NIS

    private Reply nis(String command, List<String> args) throws Failure {
        switch (command) {
            case "getnisuser":
                if (args.isEmpty()) {
                    List<String> lines = new ArrayList<String>();
                    for (NisUser user : nisUsers.values()) {
                        lines.add(user.passwd());
                    }
                    return ok(String.join("\n", lines));
                }
                return ok(nisUser(args.get(0)).passwd());
            case "getnisusergroups":
                return ok(nisUserGroups(nisUser(arg(args, 0, "login"))));
            case "addnisuser":
                addNisUser(args);
                return ok("User " + args.get(0) + " added");
            case "addnisusergroups":
                addNisGroups(args);
                return ok("Groups of " + args.get(0) + " added");
            case "changenisuserpgroup": {
                NisUser user = nisUser(arg(args, 0, "login"));
                user.gid = gid(arg(args, 1, "group"));
                return ok("Primary group of " + user.login + " is " + args.get(1));
            }
            case "delnisusergroups": {
                NisUser user = nisUser(arg(args, 0, "login"));
                for (String group : args.subList(1, args.size())) {
                    gid(group);
                    user.groups.remove(group);
                }
                return ok("Groups of " + user.login + " removed");
            }
            case "changenisusercomment": {
                NisUser user = nisUser(arg(args, 0, "login"));
                user.gecos = arg(args, 1, "comment").replace('_', ' ');
                return ok("Comment of " + user.login + " changed");
            }
            case "delnisuser": {
                NisUser user = nisUserByUid(arg(args, 0, "uid"));
                nisUsers.remove(user.login);
                return ok("User " + user.login + " deleted");
            }
            default:
                throw new Failure("Unknown command: " + command);
        }
    }

    private void addNisUser(List<String> args) throws Failure {
        if (args.size() != 6) {
            throw new Failure("usage: addnisuser <login> <uid> <group> <firstname> <lastname> <shell>");
        }
        String login = args.get(0);
        long uid = Long.parseLong(args.get(1));
        if (nisUsers.containsKey(login)) {
            throw new Failure("User " + login + " already exists");
        }
        for (NisUser other : nisUsers.values()) {
            if (other.uid == uid) {
                throw new Failure("Uid " + uid + " is already used by " + other.login);
            }
        }
        NisUser user = new NisUser();
        user.login = login;
        user.uid = uid;
        user.gid = gid(args.get(2));
        user.gecos = (args.get(3) + " " + args.get(4)).replace('_', ' ');
        user.home = homeRoot + "/" + login;
        user.shell = args.get(5);
        nisUsers.put(login, user);
    }

    private void addNisGroups(List<String> args) throws Failure {
        NisUser user = nisUser(arg(args, 0, "login"));
        for (String group : args.subList(1, args.size())) {
            gid(group);
        }
        user.groups.addAll(args.subList(1, args.size()));
    }

    /** gid:group pairs, primary group first, joined with commas. */
    private String nisUserGroups(NisUser user) throws Failure {
        List<String> pairs = new ArrayList<String>();
        String primary = groupName(user.gid);
        pairs.add(user.gid + ":" + primary);
        for (String group : user.groups) {
            if (!group.equals(primary)) {
                pairs.add(groupGids.get(group) + ":" + group);
            }
        }
        return String.join(",", pairs);
    }

    private NisUser nisUser(String login) throws Failure {
        NisUser user = nisUsers.get(login);
        if (user == null) {
            throw new Failure("User " + login + " not found");
        }
        return user;
    }

    private NisUser nisUserByUid(String uid) throws Failure {
        for (NisUser user : nisUsers.values()) {
            if (String.valueOf(user.uid).equals(uid)) {
                return user;
            }
        }
        throw new Failure("No user with uid " + uid);
    }

    private long gid(String group) throws Failure {
        Long gid = groupGids.get(group);
        if (gid == null) {
            throw new Failure("Group " + group + " not found");
        }
        return gid;
    }

    private String groupName(long gid) throws Failure {
        for (Map.Entry<String, Long> entry : groupGids.entrySet()) {
            if (entry.getValue() == gid) {
                return entry.getKey();
            }
        }
        throw new Failure("No group with gid " + gid);
    }

    private static String arg(List<String> args, int index, String name) throws Failure {
        if (args.size() <= index) {
            throw new Failure("Missing argument: " + name);
        }
        return args.get(index);
    }

    // ---------------------------------------------------------------- Kerberos

    /**
     * kadmin-logon answers JSON on one line with no line end: is_success and message, on stdout
     * when it succeeds, on stderr with status 1 when it fails.
     */
    private Reply kadmin(List<String> args) {
        try {
            String action = arg(args, 0, "action");
            List<String> rest = args.subList(1, args.size());
            switch (action) {
                case "create-standard-user": {
                    String expiration = NEVER;
                    String login = null;
                    for (String token : rest) {
                        if (token.startsWith("--expiration-date=")) {
                            expiration = checkDate(token.substring("--expiration-date=".length()));
                        } else {
                            login = token;
                        }
                    }
                    if (login == null) {
                        throw new Failure("Missing argument: login");
                    }
                    if (principals.containsKey(login)) {
                        throw new Failure("Principal " + login + " already exists");
                    }
                    Principal principal = new Principal();
                    principal.principalExpires = expiration;
                    principal.passwordExpires = new SimpleDateFormat("yyyy-MM-dd").format(
                            new Date(System.currentTimeMillis() + PASSWORD_LIFETIME_DAYS * 86400000L));
                    principals.put(login, principal);
                    return kadminOk("Principal " + login + " created", null);
                }
                case "modify-standard-user-expiration": {
                    Principal principal = principal(arg(rest, 0, "login"));
                    principal.principalExpires = checkDate(arg(rest, 1, "expiration date"));
                    return kadminOk("Expiration of " + rest.get(0) + " changed", null);
                }
                case "delete-standard-user":
                    principal(arg(rest, 0, "login"));
                    principals.remove(rest.get(0));
                    return kadminOk("Principal " + rest.get(0) + " deleted", null);
                case "get-standard-user": {
                    Principal principal = principal(arg(rest, 0, "login"));
                    String detail = "{\"principal\":" + json(rest.get(0))
                            + ",\"principal-expires\":" + json(kerberosDate(principal.principalExpires))
                            + ",\"password-expires\":" + json(kerberosDate(principal.passwordExpires)) + "}";
                    return kadminOk("Principal " + rest.get(0), detail);
                }
                default:
                    throw new Failure("Unknown kadmin-logon action: " + action);
            }
        } catch (Failure | RuntimeException e) {
            return new Reply(1, "", "{\"is_success\":false,\"message\":" + json(String.valueOf(e.getMessage())) + "}");
        }
    }

    private static Reply kadminOk(String message, String detail) {
        String extra = detail == null ? "" : ",\"extra\":{\"detail\":" + detail + "}";
        return new Reply(0, "{\"is_success\":true,\"message\":" + json(message) + extra + "}", "");
    }

    private Principal principal(String login) throws Failure {
        Principal principal = principals.get(login);
        if (principal == null) {
            throw new Failure("Principal " + login + " does not exist");
        }
        return principal;
    }

    /** A yyyy-MM-dd date or never. */
    private static String checkDate(String value) throws Failure {
        if (NEVER.equalsIgnoreCase(value)) {
            return NEVER;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        try {
            return format.format(format.parse(value));
        } catch (ParseException e) {
            throw new Failure("Invalid date: " + value);
        }
    }

    /** yyyy-MM-dd becomes "yyyy-MM-dd 00:00:00 +0000"; never stays. */
    private static String kerberosDate(String date) {
        return NEVER.equals(date) ? NEVER : date + " 00:00:00 +0000";
    }

    // ---------------------------------------------------------------- AFS and PTS

    private Reply logond(List<String> args) throws Failure {
        String action = arg(args, 0, "action");
        List<String> rest = args.subList(1, args.size());
        switch (action) {
            case "create-afs-user":
                return createAfsUser(rest);
            case "remove-afs-user": {
                String login = arg(rest, 0, "login");
                if (homes.remove(login) == null) {
                    throw new Failure("No AFS home for " + login);
                }
                // the AFS identity goes with the home
                removePtsUser(login);
                return ok("AFS user " + login + " removed");
            }
            case "examine":
                return examine(arg(rest, 0, "login"));
            case "pts":
                return pts(rest);
            default:
                throw new Failure("Unknown logond action: " + action);
        }
    }

    private Reply createAfsUser(List<String> args) throws Failure {
        String login = null;
        String uid = null;
        for (Iterator<String> i = args.iterator(); i.hasNext();) {
            String flag = i.next();
            if (!i.hasNext()) {
                throw new Failure("Missing value of " + flag);
            }
            String value = i.next();
            if ("-u".equals(flag)) {
                login = value;
            } else if ("-i".equals(flag)) {
                uid = value;
            } else if ("-g".equals(flag)) {
                ptsGroup(value);
            } else {
                throw new Failure("Unknown flag " + flag);
            }
        }
        if (login == null || uid == null) {
            throw new Failure("usage: create-afs-user -u <login> -i <uid> -g <group>...");
        }
        if (!ptsUsers.containsKey(login)) {
            throw new Failure("PTS user " + login + " does not exist");
        }
        if (homes.containsKey(login)) {
            throw new Failure("AFS home of " + login + " already exists");
        }
        Home home = new Home();
        home.path = homeRoot + "/" + login;
        home.quota = defaultQuota;
        homes.put(login, home);
        return ok("AFS home " + home.path + " created");
    }

    private Reply examine(String login) throws Failure {
        Home home = homes.get(login);
        if (home == null) {
            throw new Failure("No AFS home for " + login);
        }
        List<String> lines = new ArrayList<String>();
        lines.add("Examen FS HOME");
        lines.add("File " + home.path + " (owner " + login + ")");
        lines.add("Current disk quota is " + home.quota);
        lines.add("Current blocks used are " + home.used);
        lines.add("Examen BACKUP HOME");
        lines.add("File " + home.path + "/.OldFiles (backup volume)");
        lines.add("Current disk quota is 0");
        lines.add("Current blocks used are " + home.used);
        return ok(String.join("\n", lines));
    }

    private Reply pts(List<String> args) throws Failure {
        String action = arg(args, 0, "pts action");
        String login = null;
        String id = null;
        List<String> groups = new ArrayList<String>();
        for (Iterator<String> i = args.subList(1, args.size()).iterator(); i.hasNext();) {
            String flag = i.next();
            if (!i.hasNext()) {
                throw new Failure("Missing value of " + flag);
            }
            String value = i.next();
            if ("-user".equals(flag)) {
                login = value;
            } else if ("-uid".equals(flag)) {
                id = value;
            } else if ("-group".equals(flag)) {
                groups.add(value);
            } else {
                throw new Failure("Unknown flag " + flag);
            }
        }
        if (login == null) {
            throw new Failure("Missing -user");
        }
        switch (action) {
            case "-createuser":
                if (ptsUsers.containsKey(login)) {
                    throw new Failure("PTS user " + login + " already exists");
                }
                if (id == null) {
                    throw new Failure("Missing -uid");
                }
                ptsUsers.put(login, Long.valueOf(id));
                return ok("PTS user " + login + " created");
            case "-adduser":
            case "-removeuser":
                ptsUser(login);
                for (String group : groups) {
                    ptsGroup(group);
                }
                for (String group : groups) {
                    if ("-adduser".equals(action)) {
                        ptsGroup(group).add(login);
                    } else {
                        ptsGroup(group).remove(login);
                    }
                }
                return ok("PTS groups of " + login + " changed");
            case "-deleteuser":
                ptsUser(login);
                removePtsUser(login);
                return ok("PTS user " + login + " deleted");
            default:
                throw new Failure("Unknown pts action: " + action);
        }
    }

    private void ptsUser(String login) throws Failure {
        if (!ptsUsers.containsKey(login)) {
            throw new Failure("PTS user " + login + " does not exist");
        }
    }

    private Set<String> ptsGroup(String group) throws Failure {
        Set<String> members = ptsMembers.get(group);
        if (members == null) {
            throw new Failure("PTS group " + group + " does not exist");
        }
        return members;
    }

    private void removePtsUser(String login) {
        ptsUsers.remove(login);
        for (Set<String> members : ptsMembers.values()) {
            members.remove(login);
        }
    }

    // ---------------------------------------------------------------- Coloss

    /**
     * Answers the terms facet of the last logon search: one term with its max (epoch
     * milliseconds) for a known login, no term for an unknown one.
     */
    private Reply lastLogon(List<String> args) {
        if (args.isEmpty()) {
            return new Reply(1, "", "{\"error\":\"Missing argument: login\"}\n");
        }
        String login = args.get(0);
        Long max = lastLogons.get(login);
        String terms = max == null ? "" : "{\"term\":" + json(login) + ",\"max\":" + max + "}";
        return ok("{\"facets\":{\"terms\":{\"_type\":\"terms\",\"terms\":[" + terms + "]}}}");
    }

    private static String json(String value) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
