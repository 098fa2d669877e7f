/*
 * Marks a String constant as a mapped attribute. An empty name means the constant's value serves
 * as both names.
 */
package fr.seltatix.openicf.attributes.mapping;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OpenicfAttribute {
  String name() default "";
}
