/*
 * Parses a string into a primitive int; only int.class passes isSupported, so the wrapper Integer
 * is not accepted here.
 */
package id.meteor.springboot.admin.converter;

public class IntegerConverter extends TypeConverter {

  public IntegerConverter() {
  }

  public IntegerConverter(Class<?> type) {
    super(type);
    if (!isSupported(type)) {
      throw new RuntimeException("Unsupported type: " + type);
    }
  }

  @Override
  public Object convert(String... args) throws Exception {
    String value = args.length != 0 ? args[0].trim() : "";
    int number;
    // Blank input gives 0; "1.0" or a value past the int range such as "2147483648" throws
    // NumberFormatException.
    if (value.isEmpty()) {
      number = 0;
    } else {
      number = Integer.parseInt(value);
    }
    return number;
  }

  @Override
  public boolean isSupported(Class<?> type) {
    return type.isPrimitive() && int.class.isAssignableFrom(type);
  }

}
