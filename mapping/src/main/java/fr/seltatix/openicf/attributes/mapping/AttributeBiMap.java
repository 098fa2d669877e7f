/*
 * Builds, once per class, two lookup tables between the values of a class's annotated String
 * constants and connector attribute names, so each later lookup is a single map read. The
 * constructor fills both tables by reflection, and the lookups and the key set only read them
 * afterwards.
 */
package fr.seltatix.openicf.attributes.mapping;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AttributeBiMap {
  private Map<String, String> nativeMap;
  private Map<String, String> openicfMap;

  /**
   * Each field's value is read with a null target, so only static fields yield a name. The
   * annotation then picks the key: __UID__, __NAME__, the annotation's name, or the value itself.
   * If two fields share a value or an openicf name, the field met later in reflection order
   * overwrites the earlier entry.
   */
  public AttributeBiMap(Class<? extends Object> clazz) {
    nativeMap = new HashMap<String, String>();
    openicfMap = new HashMap<String, String>();
    for ( Field f : clazz.getDeclaredFields() ) {
      try {
        String nativeName = (String) f.get(null);
        if ( f.isAnnotationPresent(OpenicfUid.class)) {
          nativeMap.put(nativeName, "__UID__");
          openicfMap.put("__UID__", nativeName);
        } else if ( f.isAnnotationPresent(OpenicfName.class) ) {
          nativeMap.put(nativeName, "__NAME__");
          openicfMap.put("__NAME__", nativeName);
        } else if ( f.isAnnotationPresent( OpenicfAttribute.class)) {
          if ( f.getAnnotation( OpenicfAttribute.class).name().length() > 0) {
            // Example: a constant valued "email" and marked with name "mail" gives email→mail in
            // one table and mail→email in the other.
            nativeMap.put(nativeName, f.getAnnotation( OpenicfAttribute.class).name());
            openicfMap.put(f.getAnnotation( OpenicfAttribute.class).name(), nativeName);
          } else {
            nativeMap.put(nativeName, nativeName);
            openicfMap.put(nativeName, nativeName);
          }
        }
      } catch (IllegalAccessException e) {
        // fields that are not readable static String constants are skipped
      } catch (ClassCastException e) {
      } catch (IllegalArgumentException e) {
      }
    }
  }

  /**
   * An unknown name raises MappingException instead of returning null.
   */
  public String toNativeAttributeName(String openicfAttribute) throws MappingException {
    String attr = openicfMap.get(openicfAttribute);
    if ( attr == null ) {
      throw new MappingException("No field declared for attribute: "+openicfAttribute);
    } else {
      return attr;
    }
  }

  public String toOpenicfAttributeName(String nativeAttribute) throws MappingException {
    String attr = nativeMap.get(nativeAttribute);
    if ( attr == null) {
      throw new MappingException("No attribute declared for field:" + nativeAttribute);
    } else {
      return attr;
    }
  }

  public Set<String> getSupportedNativeAttributes() {
    // The key set is a view backed by nativeMap, so removing from it changes the mapping.
    return nativeMap.keySet();
  }
}
