/*
 * Marks a String constant whose value maps to the reserved __NAME__ attribute, kept at runtime for
 * reflection.
 */
package fr.seltatix.openicf.attributes.mapping;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OpenicfName {
}
