/*
 * Parses a string into a primitive long; only long.class passes isSupported, so the wrapper Long
 * is not accepted here.
 */
package id.meteor.springboot.admin.converter;

public class LongConverter extends TypeConverter {

  public LongConverter() {
  }

  public LongConverter(Class<?> type) {
    super(type);
    if (!isSupported(type)) {
      throw new RuntimeException("Unsupported type: " + type);
    }
  }

  @Override
  public Object convert(String... args) throws Exception {
    String value = args.length != 0 ? args[0].trim() : "";
    long number;
    // Blank input gives 0L; decimals or values past the long range throw NumberFormatException.
    if (value.isEmpty()) {
      number = 0;
    } else {
      number = Long.parseLong(value);
    }
    return number;
  }

  @Override
  public boolean isSupported(Class<?> type) {
    return type.isPrimitive() && long.class.isAssignableFrom(type);
  }

}
