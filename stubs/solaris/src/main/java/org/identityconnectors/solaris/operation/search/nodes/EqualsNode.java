// Stand-in for org.identityconnectors.solaris.operation.search.nodes.EqualsNode (not served by any
// registry), written from its callers in this project.
package org.identityconnectors.solaris.operation.search.nodes;

import java.util.List;

import org.identityconnectors.solaris.attr.NativeAttribute;

/**
 * Equality of a native attribute with a value (negated when not is true).
 */
public class EqualsNode implements Node {

    private final NativeAttribute attributeName;

    private final boolean not;

    private final List<String> values;

    public EqualsNode(NativeAttribute attributeName, boolean not, List<String> values) {
        this.attributeName = attributeName;
        this.not = not;
        this.values = values;
    }

    public NativeAttribute getAttributeName() {
        return attributeName;
    }

    public String getSingleValue() {
        return values.get(0);
    }
}
