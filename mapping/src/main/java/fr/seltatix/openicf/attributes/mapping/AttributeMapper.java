/*
 * Answers the same questions as the prebuilt bidirectional map, but rescans the class's declared
 * fields by reflection on every call. Nothing is cached, so each lookup costs a full walk over the
 * fields. Names are matched against the values of static String constants marked with the field
 * annotations, and the class-level annotation supplies the object class.
 */
package fr.seltatix.openicf.attributes.mapping;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class AttributeMapper {
  @SuppressWarnings("unchecked")
  public static String toNativeAttributeName(Class<? extends Object> clazz,
                                             String openicfAttribute)
         throws MappingException {
    Class<? extends Annotation> annotation;
    // The requested name chooses the annotation to look for: the reserved __UID__ and __NAME__
    // names map to their marker annotations, and any other name maps to OpenicfAttribute.
    if ( "__UID__".equals(openicfAttribute)) { annotation = OpenicfUid.class; }
    else if ( "__NAME__".equals(openicfAttribute)) { annotation = OpenicfName.class; }
    else { annotation = OpenicfAttribute.class; }
    
    for ( Field f : clazz.getDeclaredFields() ) {
      try {
        String nativeName = (String) f.get(null);
        if ( f.isAnnotationPresent(annotation)) {
          // A plain attribute must also match, by its annotation name if one is set and by the
          // field's own value otherwise.
          if ( annotation == OpenicfAttribute.class ) {
            if ( f.getAnnotation( OpenicfAttribute.class).name().length() > 0) {
              if ( f.getAnnotation( OpenicfAttribute.class).name().equals(openicfAttribute)) {
                return nativeName;
              }
            } else {
              if ( nativeName.equals(openicfAttribute)) {
                return nativeName;
              }
            }
          } else {
            // For uid and name, the first field carrying the marker wins, whatever its value.
            return nativeName;
          }
        }
      } catch (IllegalAccessException e) {
        // fields that are not readable static String constants are skipped
      } catch (ClassCastException e) {
      } catch (IllegalArgumentException iar) {
        // Unlike the other caught exceptions, an IllegalArgumentException from reading a field
        // ends the lookup with a MappingException.
        throw new MappingException(iar);
      }
    }
    throw new MappingException("No field declared for attribute: "+openicfAttribute);
  }

  @SuppressWarnings("unchecked")
  public static String toOpenicfAttributeName(Class<? extends Object> clazz,
                                              String nativeAttribute)
         throws MappingException {
    for ( Field f : clazz.getDeclaredFields() ) {
      try {
        // The field's value is matched first, and the annotation then decides the result.
        // OpenicfAttribute is checked before OpenicfUid and OpenicfName, so a field with several
        // markers resolves to its attribute name. A matching field with no annotation is passed
        // over, and the scan continues.
        if ( ((String)f.get(null)).equals(nativeAttribute)) {
          if ( f.isAnnotationPresent(OpenicfAttribute.class)) {
            String annotationName = f.getAnnotation(OpenicfAttribute.class).name();
            if ( annotationName.length() == 0) {
              return nativeAttribute;
            } else {
              return annotationName;
            }
          } else if ( f.isAnnotationPresent(OpenicfUid.class)) {
            return "__UID__";
          } else if ( f.isAnnotationPresent(OpenicfName.class)) {
            return "__NAME__";
          }
        }
      } catch (IllegalArgumentException e) {
      } catch (IllegalAccessException e) {
      } catch (ClassCastException e) {
      }
    }
    throw new MappingException("No attribute declared for field:" + nativeAttribute);
  }

  @SuppressWarnings("unchecked")
  public static List<String> getSupportedNativeAttributes(Class<? extends Object> clazz)
         throws MappingException {
    // The order follows getDeclaredFields, and two fields with equal values give duplicate
    // entries.
    List<String> attrs = new ArrayList<String>();
    for ( Field f: clazz.getDeclaredFields() ) {
      try {
        if ( f.isAnnotationPresent(OpenicfAttribute.class)
          || f.isAnnotationPresent(OpenicfUid.class)
          || f.isAnnotationPresent(OpenicfName.class)) {
          attrs.add((String)f.get(null));
        }
      } catch (IllegalAccessException e) {
        // fields that are not readable are skipped, and the scan goes on
      } catch (IllegalArgumentException iar) {
        throw new MappingException(iar);
      }
    }
    return attrs;
  }

  public static String toObjectClass(Class<? extends Object> clazz) throws MappingException {
    if ( clazz.getAnnotation(OpenicfObject.class) != null) {
      // Only the class's own annotation counts, because OpenicfObject is not marked @Inherited.
      return clazz.getAnnotation(OpenicfObject.class).oclass();
    } else {
      throw new MappingException("Class "+clazz.getCanonicalName()+" has no OpenicfObject annotation");
    }
  }
}
