/*
 * Declares an empty interface with no methods, so implementing it adds no behavior.
 */
package fr.seltatix.openicf.connectors.computing.kerberos;

public interface KerberosPrincipal {
}
