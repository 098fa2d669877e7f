/*
 * Contract for creating a ComputingObject from a uid and a name.
 */
package fr.seltatix.openicf.connectors.computing;

public interface ComputingObjectBuilder {
	public ComputingObject build(String uid, String name);
}
