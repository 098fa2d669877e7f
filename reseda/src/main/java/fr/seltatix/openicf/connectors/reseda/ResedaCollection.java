/*
 * Declares an annotation kept at run time for types, carrying one required name value that
 * reflection can read.
 */
package fr.seltatix.openicf.connectors.reseda;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ResedaCollection {
    
    public String name();
}
