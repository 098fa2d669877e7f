/*
 * Wraps each expression builder of SolarisFilterTranslator so that a NullPointerException raised
 * while translating a filter yields a null node instead of failing the search. The five overrides
 * follow the same pattern: delegate to the base method and catch only NullPointerException,
 * letting every other exception propagate. No other behaviour of the base translator is changed.
 */
package fr.seltatix.openicf.connectors.ccwebcluster;

import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.filter.ContainsAllValuesFilter;
import org.identityconnectors.framework.common.objects.filter.ContainsFilter;
import org.identityconnectors.framework.common.objects.filter.EndsWithFilter;
import org.identityconnectors.framework.common.objects.filter.EqualsFilter;
import org.identityconnectors.framework.common.objects.filter.StartsWithFilter;
import org.identityconnectors.solaris.operation.search.SolarisFilterTranslator;
import org.identityconnectors.solaris.operation.search.nodes.Node;

/**
 * Extends {@link SolarisFilterTranslator} in order to avoid the
 * {@link NullPointerException}
 */
public class CCwebclusterFilterTranslator extends SolarisFilterTranslator {

    /**
     * @param oclass accounts
     */
    public CCwebclusterFilterTranslator(ObjectClass oclass) {
        super(oclass);
    }

    /**
     * Equality filters matter most downstream, since executeQuery and getUsers narrow the lookup
     * only for an EqualsNode on the name attribute.
     */
    @Override
    protected Node createEqualsExpression(EqualsFilter filter, boolean not) {
        try {
            return super.createEqualsExpression(filter, not);
        } catch (NullPointerException npe) {
            return null;
        }
    }

    /**
     * A null here means this contains filter produces no node, exactly as in the other overrides.
     */
    @Override
    protected Node createContainsExpression(ContainsFilter filter, boolean not) {
        try {
            return super.createContainsExpression(filter, not);
        } catch (NullPointerException npe) {
            return null;
        }
    }

    /**
     * Same delegation for ends-with filters, with the not flag passed through unchanged.
     */
    @Override
    protected Node createEndsWithExpression(EndsWithFilter filter, boolean not) {
        try {
            return super.createEndsWithExpression(filter, not);
        } catch (NullPointerException npe) {
            return null;
        }
    }

    /**
     * Same delegation for starts-with filters.
     */
    @Override
    protected Node createStartsWithExpression(StartsWithFilter filter, boolean not) {
        try {
            return super.createStartsWithExpression(filter, not);
        } catch (NullPointerException npe) {
            return null;
        }
    }

    /**
     * Same delegation for filters requiring all values to be present.
     */
    @Override
    protected Node createContainsAllValuesExpression(ContainsAllValuesFilter filter, boolean not) {
        try {
            return super.createContainsAllValuesExpression(filter, not);
        } catch (NullPointerException npe) {
            return null;
        }
    }

}
