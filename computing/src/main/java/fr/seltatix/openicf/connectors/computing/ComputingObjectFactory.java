/*
 * Maps an object class to its SQL query builder or its filter translator: accounts to the user
 * classes, groups to the group classes, and LABO to the lab classes. Any other class throws
 * UnsupportedOperationException. Both methods must pick the same table, since the translator's
 * fragments name the table that the query selects from.
 */
package fr.seltatix.openicf.connectors.computing;

import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.filter.FilterTranslator;

@Deprecated
public class ComputingObjectFactory {
	public static String createQuery(ObjectClass oc, String filter) {
		if(oc.is(ObjectClass.ACCOUNT_NAME)) {
			return ComputingUser.getQuery(filter);
		} else if(oc.is(ObjectClass.GROUP_NAME)) {
			return ComputingGroup.getQuery(filter);
		} else if(oc.is(ComputingLabo.TABLE)) {
			return ComputingLabo.getQuery(filter);
		}
		throw new UnsupportedOperationException("ObjectClass: '"+oc.getObjectClassValue()+"' is not supported");
	}
	
	public static FilterTranslator<String> createFilterTranslator(ObjectClass oc,OperationOptions options) {
		if(oc.is(ObjectClass.ACCOUNT_NAME)) {
			return new ComputingUserTranslator();
		} else if(oc.is(ObjectClass.GROUP_NAME)) {
			// Groups filter on GROUP_ID as uid and GROUPE as name, while LABO filters on CODE and
			// NOMCOURT.
			return new ComputingFilterTranslator(ComputingGroup.TABLE,ComputingGroup.UDB_ID,ComputingGroup.UDB_NAME);
		} else if(oc.is(ComputingLabo.TABLE)) {
			return new ComputingFilterTranslator(ComputingLabo.TABLE,ComputingLabo.UDB_CODE,ComputingLabo.UDB_NOMCOURT);
		}
		throw new UnsupportedOperationException("ObjectClass: '"+oc.getObjectClassValue()+"' is not supported");
	}
}
