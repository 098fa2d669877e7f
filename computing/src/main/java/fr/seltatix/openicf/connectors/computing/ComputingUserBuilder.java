/*
 * Builds computing users from an explicit uid and name, or from one colon-separated passwd entry
 * whose third field is the uid and whose first is the name.
 */
package fr.seltatix.openicf.connectors.computing;

import fr.seltatix.openicf.connectors.computing.NIS.NISpasswdBuilder;

import org.identityconnectors.framework.common.exceptions.UnknownUidException;

public class ComputingUserBuilder implements NISpasswdBuilder {

    @Override
    @Deprecated
    public ComputingObject build(String uid, String name) {
        return new ComputingUser(uid, name );
    }
    
    @Override
    public ComputingObject build(String passwdEntry) {
		String[] attrs = passwdEntry.split(":");
		
		// For "jdoe:x:1001:…" the uid is "1001" and the name "jdoe"; a non-numeric uid fails
		// parsing, and a uid that ComputingUser rejects raises UnknownUidException.
		if (!ComputingUser.isValidUid(Long.parseLong(attrs[2])))
			throw new UnknownUidException();
		
		return new ComputingUser(attrs[2], attrs[0]);
	}
}
