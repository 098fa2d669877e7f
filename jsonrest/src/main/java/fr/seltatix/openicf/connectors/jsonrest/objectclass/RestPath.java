/*
 * Runtime-retained type annotation carrying a path string, readable through reflection on the
 * annotated class.
 */
package fr.seltatix.openicf.connectors.jsonrest.objectclass;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface RestPath
{
    String path();

}
