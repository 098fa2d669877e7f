// Stand-in for org.identityconnectors.solaris.operation.search.SolarisFilterTranslator (not served
// by any registry), written from its callers in this project: an equality on Name gives an
// EqualsNode; an attribute with no native attribute throws NullPointerException; other filters
// are left to the framework (null).
package org.identityconnectors.solaris.operation.search;

import java.util.ArrayList;
import java.util.List;

import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.filter.AbstractFilterTranslator;
import org.identityconnectors.framework.common.objects.filter.EqualsFilter;
import org.identityconnectors.solaris.attr.NativeAttribute;
import org.identityconnectors.solaris.operation.search.nodes.EqualsNode;
import org.identityconnectors.solaris.operation.search.nodes.Node;

/**
 * Translates search filters into search nodes on native attributes.
 */
public class SolarisFilterTranslator extends AbstractFilterTranslator<Node> {

    private final ObjectClass objectClass;

    public SolarisFilterTranslator(ObjectClass objectClass) {
        this.objectClass = objectClass;
    }

    @Override
    protected Node createEqualsExpression(EqualsFilter filter, boolean not) {
        List<String> values = new ArrayList<String>();
        for (Object value : filter.getAttribute().getValue()) {
            values.add(String.valueOf(value));
        }
        return new EqualsNode(nativeAttribute(filter.getName()), not, values);
    }

    /**
     * @throws NullPointerException when the attribute has no native attribute
     */
    private NativeAttribute nativeAttribute(String attributeName) {
        if (objectClass.is(ObjectClass.ACCOUNT_NAME) && Name.NAME.equals(attributeName)) {
            return NativeAttribute.NAME;
        }
        throw new NullPointerException("No native attribute for " + attributeName + " of " + objectClass);
    }
}
