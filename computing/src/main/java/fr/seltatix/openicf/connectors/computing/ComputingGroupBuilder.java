/*
 * Creates group objects and names GROUP_ID as the id column and GROUPE as the name column for code
 * working through UDBBuilder.
 */
package fr.seltatix.openicf.connectors.computing;

import fr.seltatix.openicf.connectors.computing.UDB.UDBBuilder;

public class ComputingGroupBuilder implements UDBBuilder {
	public ComputingObject build(String uid, String name) {
		return new ComputingGroup(uid,name);
	}
  public String getIdField() {
  	return ComputingGroup.UDB_ID;
  }
  public String getNameField() {
  	return ComputingGroup.UDB_NAME;
  }
}
