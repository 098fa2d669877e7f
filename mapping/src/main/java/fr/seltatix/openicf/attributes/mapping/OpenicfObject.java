/*
 * Names the connector object class for a mapping class, and is read at runtime by the mapper's
 * object-class lookup.
 */
package fr.seltatix.openicf.attributes.mapping;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface OpenicfObject {
  String oclass();
}
