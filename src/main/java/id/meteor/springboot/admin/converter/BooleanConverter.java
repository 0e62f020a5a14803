/*
 * Turns a string into a boxed Boolean and accepts only the wrapper type, never the primitive
 * boolean.
 */
package id.meteor.springboot.admin.converter;

public class BooleanConverter extends TypeConverter {

  public BooleanConverter() {
  }

  public BooleanConverter(Class<?> type) {
    super(type);
    if (!isSupported(type)) {
      throw new RuntimeException("Unsupported type: " + type);
    }
  }

  @Override
  public Object convert(String... args) throws Exception {
    String value = args.length != 0 ? args[0].trim() : "";
    Boolean bool;
    // Blank input gives null rather than true, unlike the primitive converter; otherwise only
    // trimmed "0" or "false" give false, case-sensitively, so "False" gives true.
    if (value.isEmpty()) {
      bool = null;
    } else {
      bool = new Boolean(!"0".equals(value) && !"false".equals(value));
    }
    return bool;
  }

  @Override
  public boolean isSupported(Class<?> type) {
    return !type.isPrimitive() && Boolean.class.isAssignableFrom(type);
  }

}
