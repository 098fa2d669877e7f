/*
 * Describes lab rows of the LABO table and builds their search query, pulling in the director,
 * sector, discipline and default group through left joins. The uid is the CODE column rather than
 * LABO_ID and the name is NOMCOURT; because of this, the filter translator quotes uid values for
 * this table.
 */
package fr.seltatix.openicf.connectors.udb;

import java.sql.ResultSet;

import org.identityconnectors.framework.common.objects.ObjectClass;

public class UDBLabo extends UDBObject {

    public static final String TABLE = "LABO";
    public static final String UDB_ID = "LABO_ID";
    public static final String UDB_CODE = "CODE";
    public static final String UDB_NOMCOURT = "NOMCOURT";
    public static final String UDB_NOMLONG = "NOMLONG";
    public static final String UDB_DIRECTEUR_NOM = "DIRECTEUR_NOM";
    public static final String UDB_DIRECTEUR_PRENOM = "DIRECTEUR_PRENOM";
    public static final String UDB_DIRECTEUR_EMAIL = "DIRECTEUR_EMAIL";
    public static final String UDB_SECTEUR = "SECTEUR";
    public static final String UDB_SECTEUR_ID = "SECTEUR_ID";
    public static final String UDB_DISCIPLINE = "DISCIPLINE";
    public static final String UDB_DISCIPLINE_ID = "DISCIPLINE_ID";
    public static final String UDB_WEB = "WEB";
    public static final String UDB_ISVIRTUAL = "ISVIRTUAL";
    /**
     * Holds the default group's name; the query aliases groupes.groupe to this label.
     */
    public static final String UDB_DEFAULTGROUP = "GROUPE";
    public static final String UDB_UNITE = "UNITE";

    public UDBLabo(ObjectClass oc, ResultSet rs) {
	super(oc, rs);

    }

    @Override
    public String getUDBId() {
	return getIdField();
    }

    @Override
    public String getUDBName() {
	return getNameField();
    }

    public String[] getOtherAttributes() {
	return new String[] {
		UDB_NOMLONG,
		UDB_ISVIRTUAL,
		UDB_DIRECTEUR_NOM,
		UDB_DIRECTEUR_PRENOM,
		UDB_DIRECTEUR_EMAIL,
		UDB_SECTEUR,
		UDB_SECTEUR_ID,
		UDB_DISCIPLINE,
		UDB_DISCIPLINE_ID,
		UDB_WEB,
		UDB_DEFAULTGROUP,
		UDB_UNITE,
	};
    }

    /**
     * Returns the SQL Query needed by a NORMAL Search.
     */
    public static String getQuery(String filter) {
	// Every column listed in getOtherAttributes must appear in this select list, directly or under
	// that alias, because UDBObject reads each one by its label.
	String query = "select labo.labo_id, labo.code, labo.nomcourt, labo.nomlong, labo.web, labo.isvirtual ";
	query += " , d.nom as " + UDB_DIRECTEUR_NOM + ", d.prenom as "
		+ UDB_DIRECTEUR_PRENOM + ", d.mailcertif as " + UDB_DIRECTEUR_EMAIL;
	query += " , labo.secteur_id, secteur.libelle as " + UDB_SECTEUR
		+ ", labo.discipline_id as "+ UDB_DISCIPLINE_ID
	        + ", discipline.libelle as " + UDB_DISCIPLINE;
	query += " , groupes.groupe as " + UDB_DEFAULTGROUP + ", "
	        + UDB_UNITE;
	query += " from " + TABLE + " ";
	// Left joins keep a lab that has no director, sector, discipline or group, and those fields
	// then come back null; only directors with flag_supp = 0 are joined.
	query += " left join DIRECTEUR d ON d.labo_id = labo.labo_id and d.flag_supp = 0 ";
	query += " left join SECTEUR ON labo.secteur_id = secteur.secteur_id ";
	query += " left join DISCIPLINE ON labo.discipline_id = discipline.discipline_id ";
	query += " left join GROUPES ON labo.groupe_id = groupes.groupe_id ";
	// Labs whose flag_supp is not 0 are excluded.
	query += " where labo.flag_supp = 0";

	if (filter != null) {
	    // The translator prefixes columns with LABO., so an added condition reads, for example,
	    // LABO.NOMCOURT = 'x'.
	    query += " and " + filter;
	}
	return query;
    }

    public static String getIdField() {
	return UDB_CODE;
    }

    public static String getNameField() {
	return UDB_NOMCOURT;
    }
}
