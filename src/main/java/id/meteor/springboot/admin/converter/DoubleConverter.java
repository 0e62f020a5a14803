/*
 * Parses a string into a primitive double; only double.class passes isSupported, so the wrapper
 * Double is not accepted here.
 */
package id.meteor.springboot.admin.converter;

public class DoubleConverter extends TypeConverter {

  public DoubleConverter() {
  }

  public DoubleConverter(Class<?> type) {
    super(type);
    if (!isSupported(type)) {
      throw new RuntimeException("Unsupported type: " + type);
    }
  }

  @Override
  public Object convert(String... args) throws Exception {
    String value = args.length != 0 ? args[0].trim() : "";
    double number;
    // Blank or missing input becomes 0.0 because a primitive cannot hold null; malformed text such
    // as "1,5" throws NumberFormatException.
    if (value.isEmpty()) {
      number = 0d;
    } else {
      number = Double.parseDouble(value);
    }
    return number;
  }

  @Override
  public boolean isSupported(Class<?> type) {
    return type.isPrimitive() && double.class.isAssignableFrom(type);
  }

}
