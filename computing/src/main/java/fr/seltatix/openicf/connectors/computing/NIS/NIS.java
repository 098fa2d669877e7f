/*
 * Declares an empty interface with no methods, so implementing it adds no behavior.
 */
package fr.seltatix.openicf.connectors.computing.NIS;

public interface NIS {
}
