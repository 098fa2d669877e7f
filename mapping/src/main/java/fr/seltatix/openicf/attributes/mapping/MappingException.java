package fr.seltatix.openicf.attributes.mapping;

/**
 * Raised when a native or OpenICF attribute name, or an object class, has no mapping on a class.
 */
public class MappingException extends Exception {

  private static final long serialVersionUID = 1L;

  public MappingException(String message) {
    super(message);
  }

  public MappingException(Throwable cause) {
    super(cause);
  }
}
