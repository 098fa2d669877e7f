/*
 * Creates lab objects and names CODE, not LABO_ID, as the id column, matching the uid column the
 * factory gives the LABO translator.
 */
package fr.seltatix.openicf.connectors.computing;

import fr.seltatix.openicf.connectors.computing.UDB.UDBBuilder;

public class ComputingLaboBuilder implements UDBBuilder {
	public ComputingObject build(String uid, String name) {
		return new ComputingLabo(uid,name);
	}
  public String getIdField() {
  	return ComputingLabo.UDB_CODE;
  }
  public String getNameField() {
  	return ComputingLabo.UDB_NOMCOURT;
  }
}
