/*
 * Parses a string into a primitive float; only float.class passes isSupported, so the wrapper
 * Float is not accepted here.
 */
package id.meteor.springboot.admin.converter;

public class FloatConverter extends TypeConverter {

  public FloatConverter() {
  }

  public FloatConverter(Class<?> type) {
    super(type);
    if (!isSupported(type)) {
      throw new RuntimeException("Unsupported type: " + type);
    }
  }

  @Override
  public Object convert(String... args) throws Exception {
    String value = args.length != 0 ? args[0].trim() : "";
    float number;
    // Blank input gives 0.0f because a primitive cannot be null; " 1.5 " is trimmed and parsed as
    // 1.5f, while "abc" throws NumberFormatException.
    if (value.isEmpty()) {
      number = 0;
    } else {
      number = Float.parseFloat(value);
    }
    return number;
  }

  @Override
  public boolean isSupported(Class<?> type) {
    return type.isPrimitive() && float.class.isAssignableFrom(type);
  }

}
