/*
 * Checks both mapping helpers on the same annotated Person class. The static AttributeMapper and
 * an AttributeBiMap built from Person must translate names the same way in both directions and
 * refuse the same unknown names. The object class must come only from the OpenicfObject
 * annotation.
 */
package fr.seltatix.openicf.attributes.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class AttributeMappingTest {

  /**
   * Person has one of each case: a uid, a name, a renamed attribute, one keeping its native name,
   * one mapped to a shorter name, and an unannotated constant.
   */
  @OpenicfObject(oclass = "__ACCOUNT__")
  public static class Person {
    @OpenicfUid public static final String ID = "_id";
    @OpenicfName public static final String LOGIN = "login";
    @OpenicfAttribute(name = "mail") public static final String EMAIL = "emailAddress";
    @OpenicfAttribute public static final String PHONE = "phone";
    @OpenicfAttribute(name = "l") public static final String CITY = "city";
    public static final String NOT_MAPPED = "internal";
  }

  @Test
  public void attributeMapperTranslatesBothWays() throws MappingException {
    // OpenicfUid and OpenicfName map to the reserved "__UID__" and "__NAME__". An OpenicfAttribute
    // without a name keeps the native name, as "phone" shows.
    assertEquals("_id", AttributeMapper.toNativeAttributeName(Person.class, "__UID__"));
    assertEquals("login", AttributeMapper.toNativeAttributeName(Person.class, "__NAME__"));
    assertEquals("emailAddress", AttributeMapper.toNativeAttributeName(Person.class, "mail"));
    assertEquals("phone", AttributeMapper.toNativeAttributeName(Person.class, "phone"));
    assertEquals("city", AttributeMapper.toNativeAttributeName(Person.class, "l"));

    assertEquals("__UID__", AttributeMapper.toOpenicfAttributeName(Person.class, "_id"));
    assertEquals("__NAME__", AttributeMapper.toOpenicfAttributeName(Person.class, "login"));
    assertEquals("mail", AttributeMapper.toOpenicfAttributeName(Person.class, "emailAddress"));
    assertEquals("phone", AttributeMapper.toOpenicfAttributeName(Person.class, "phone"));
    assertEquals("l", AttributeMapper.toOpenicfAttributeName(Person.class, "city"));

    // The mapper must return exactly the five annotated values in this order, and "internal" must
    // not be among them.
    assertEquals(Arrays.asList("_id", "login", "emailAddress", "phone", "city"),
        AttributeMapper.getSupportedNativeAttributes(Person.class));
  }

  @Test
  public void attributeBiMapTranslatesBothWays() throws MappingException {
    AttributeBiMap map = new AttributeBiMap(Person.class);
    assertEquals("_id", map.toNativeAttributeName("__UID__"));
    assertEquals("login", map.toNativeAttributeName("__NAME__"));
    assertEquals("emailAddress", map.toNativeAttributeName("mail"));
    assertEquals("phone", map.toNativeAttributeName("phone"));
    assertEquals("city", map.toNativeAttributeName("l"));

    assertEquals("__UID__", map.toOpenicfAttributeName("_id"));
    assertEquals("__NAME__", map.toOpenicfAttributeName("login"));
    assertEquals("mail", map.toOpenicfAttributeName("emailAddress"));
    assertEquals("phone", map.toOpenicfAttributeName("phone"));
    assertEquals("l", map.toOpenicfAttributeName("city"));

    // The bimap's names are compared as a set, so their order is not checked.
    assertEquals(new HashSet<String>(Arrays.asList("_id", "login", "emailAddress", "phone", "city")),
        map.getSupportedNativeAttributes());
  }

  @Test
  public void unknownNamesAreRefused() {
    AttributeBiMap map = new AttributeBiMap(Person.class);
    // Each of these must be refused as an OpenICF name. "internal" has no annotation,
    // "emailAddress" is a native name whose OpenICF name is "mail", and "unknown" matches no
    // constant.
    for (String name : new String[] { "internal", "emailAddress", "unknown" }) {
      try {
        AttributeMapper.toNativeAttributeName(Person.class, name);
        fail("mapper native name of " + name);
      } catch (MappingException e) {
      }
      try {
        map.toNativeAttributeName(name);
        fail("bimap native name of " + name);
      } catch (MappingException e) {
      }
    }
    // The reverse case: "mail" is an OpenICF name, not a native one, so both helpers must refuse
    // it here.
    for (String name : new String[] { "internal", "mail", "unknown" }) {
      try {
        AttributeMapper.toOpenicfAttributeName(Person.class, name);
        fail("mapper openicf name of " + name);
      } catch (MappingException e) {
      }
      try {
        map.toOpenicfAttributeName(name);
        fail("bimap openicf name of " + name);
      } catch (MappingException e) {
      }
    }
  }

  @Test
  public void objectClassComesFromTheAnnotation() throws MappingException {
    assertEquals("__ACCOUNT__", AttributeMapper.toObjectClass(Person.class));
    try {
      // String carries no OpenicfObject annotation, so a MappingException is expected.
      AttributeMapper.toObjectClass(String.class);
      fail("a class without OpenicfObject has no object class");
    } catch (MappingException e) {
    }
  }
}
