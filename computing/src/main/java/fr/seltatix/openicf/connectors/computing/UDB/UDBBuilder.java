/*
 * Declares a builder that exposes the names of the fields holding an object's identifier and its
 * name.
 */
package fr.seltatix.openicf.connectors.computing.UDB;

import fr.seltatix.openicf.connectors.computing.ComputingObjectBuilder;

public interface UDBBuilder extends ComputingObjectBuilder {

    public abstract String getIdField();

    public abstract String getNameField();
            
}
