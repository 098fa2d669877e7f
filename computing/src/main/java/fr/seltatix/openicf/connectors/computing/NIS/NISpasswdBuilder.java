/*
 * Declares a builder that creates a computing object from one passwd-format entry string.
 */
package fr.seltatix.openicf.connectors.computing.NIS;

import fr.seltatix.openicf.connectors.computing.ComputingObject;
import fr.seltatix.openicf.connectors.computing.ComputingObjectBuilder;

public interface NISpasswdBuilder extends ComputingObjectBuilder {
    
    ComputingObject build(String passwdEntry);

}
