/*
 * Lab objects from the LABO table, under a custom object class named after that table. getQuery
 * left-joins the director, sector, discipline and default group, so a lab missing any of them
 * still appears with nulls in those columns. addAttributes then copies the twelve other columns of
 * each row into the shared builder.
 */
package fr.seltatix.openicf.connectors.computing;

import fr.seltatix.openicf.connectors.computing.UDB.UDB;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.ObjectClass;

public class ComputingLabo extends ComputingObject implements UDB {
	// LABO
	public static final String TABLE = "LABO";
	public static final String UDB_ID = "LABO_ID";
	public static final String UDB_CODE = "CODE";
	public static final String UDB_NOMCOURT = "NOMCOURT";
	public static final String UDB_NOMLONG = "NOMLONG";
	// DIRECTEUR
	public static final String UDB_DIRECTEUR_NOM = "DIRECTEUR_NOM";
	public static final String UDB_DIRECTEUR_PRENOM = "DIRECTEUR_PRENOM";
	public static final String UDB_DIRECTEUR_EMAIL = "DIRECTEUR_EMAIL";
	// SECTEUR
	public static final String UDB_SECTEUR = "SECTEUR";
	public static final String UDB_SECTEUR_ID = "SECTEUR_ID";
	// DISCIPLINE
	public static final String UDB_DISCIPLINE = "DISCIPLINE";
	public static final String UDB_DISCIPLINE_ID = "DISCIPLINE_ID";
	// OTHERS
	public static final String UDB_WEB = "WEB";
	public static final String UDB_ISVIRTUAL = "ISVIRTUAL";
	public static final String UDB_DEFAULTGROUP = "GROUPE";
	public static final String UDB_UNITE = "UNITE";
	
	public ComputingLabo(String code, String nomcourt) {
		// The object class is built from the table name, which is what ComputingObjectFactory
		// matches with oc.is(TABLE).
		super(new ObjectClass(TABLE), code, nomcourt);
	}
	
	/**
	 * Each name from getOtherAttributes must be a column label in getQuery. JDBC label lookup
	 * ignores case, so labo.nomlong is found as NOMLONG, while DIRECTEUR_NOM and the other joined
	 * values rely on their aliases.
	 */
	public void addAttributes(ResultSet rs) throws SQLException {
		for(String field : getOtherAttributes()) {
			Object val = rs.getObject(field);
			if(val instanceof Date)
				m_builder.addAttribute(AttributeBuilder.build(field,formatDate((Date)val)));
			else if(val != null) 
				m_builder.addAttribute(AttributeBuilder.build(field,val.toString()));
			else
				m_builder.addAttribute(AttributeBuilder.build(field,(String)null));
		}
	}
	
	@Override
	public String[] getOtherAttributes() {
		// These twelve names, together with the uid and name, make up the attributes of a lab
		// object.
		return new String[] {UDB_NOMLONG, UDB_ISVIRTUAL, UDB_DIRECTEUR_NOM, UDB_DIRECTEUR_PRENOM, UDB_DIRECTEUR_EMAIL,
		                     UDB_SECTEUR, UDB_SECTEUR_ID, UDB_DISCIPLINE, UDB_DISCIPLINE_ID, UDB_WEB, UDB_DEFAULTGROUP, UDB_UNITE};
	}
	
	// SELECT statement to get labo information
	public static String getQuery(String filter) {
		String query = "select labo.labo_id, labo.code, labo.nomcourt, labo.nomlong, labo.web, labo.isvirtual ";
		query += " , d.nom as DIRECTEUR_NOM, d.prenom as DIRECTEUR_PRENOM, d.mailcertif as DIRECTEUR_EMAIL";
		query += " , labo.secteur_id, secteur.libelle as SECTEUR, labo.discipline_id as DISCIPLINE_ID, discipline.libelle as DISCIPLINE";
		query += " , groupes.groupe as GROUPE, UNITE";
		query += " from "+TABLE+" ";
		// Only directors with flag_supp = 0 are joined. A lab with several such directors comes
		// back once per director.
		query += " left join DIRECTEUR d ON d.labo_id = labo.labo_id and d.flag_supp = 0 ";
		query += " left join SECTEUR ON labo.secteur_id = secteur.secteur_id ";
		query += " left join DISCIPLINE ON labo.discipline_id = discipline.discipline_id ";
		query += " left join GROUPES ON labo.groupe_id = groupes.groupe_id ";
		query += " where labo.flag_supp = 0";
		// The filter is appended with AND, such as "LABO.CODE = 'X'" from the translator.
		if(filter != null) query += " and "+filter;
		return query;
	}

}
