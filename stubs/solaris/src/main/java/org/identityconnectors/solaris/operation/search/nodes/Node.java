// Stand-in for org.identityconnectors.solaris.operation.search.nodes.Node (not served by any
// registry), written from its callers in this project.
package org.identityconnectors.solaris.operation.search.nodes;

/**
 * Translated search filter.
 */
public interface Node {
}
