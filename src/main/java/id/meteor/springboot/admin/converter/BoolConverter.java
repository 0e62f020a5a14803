/*
 * Turns a request string into a primitive boolean, and the typed constructor accepts only
 * boolean.class, so the wrapper Boolean is rejected with a RuntimeException.
 */
package id.meteor.springboot.admin.converter;

public class BoolConverter extends TypeConverter {

  public BoolConverter() {
  }

  public BoolConverter(Class<?> type) {
    super(type);
    if (!isSupported(type)) {
      throw new RuntimeException("Unsupported type: " + type);
    }
  }

  @Override
  public Object convert(String... args) throws Exception {
    String value = args.length != 0 ? args[0].trim() : "";
    boolean bool;
    // Blank or missing input gives true; otherwise only the exact strings "0" and "false" give
    // false, so "FALSE" or "no" give true.
    if (value.isEmpty()) {
      bool = true;
    } else {
      bool = !"0".equals(value) && !"false".equals(value);
    }
    return bool;
  }

  @Override
  public boolean isSupported(Class<?> type) {
    return type.isPrimitive() && boolean.class.isAssignableFrom(type);
  }

}
