// Stand-in for org.identityconnectors.solaris.attr.NativeAttribute (not served by any registry),
// written from its callers in this project: only the login name is searched on.
package org.identityconnectors.solaris.attr;

/**
 * Attributes of the host's accounts that a search node can name.
 */
public enum NativeAttribute {
    /** Login name */
    NAME
}
