/*
 * Builds any Number subclass from a string by calling the converter type's public constructor that
 * takes one String argument.
 */
package id.meteor.springboot.admin.converter;

import java.lang.reflect.Constructor;

public class NumberConverter extends TypeConverter {

  public NumberConverter() {
  }

  public NumberConverter(Class<?> type) {
    super(type);
    if (!isSupported(type)) {
      throw new RuntimeException("Unsupported type: " + type);
    }
  }

  @Override
  public Object convert(String... args) throws Exception {
    String value = args.length != 0 ? args[0].trim() : "";
    Object number;
    if (value.isEmpty()) {
      // Blank input gives null, which suits wrapper and big-number types.
      number = null;
    } else {
      // Reflection picks the constructor from the converter's type, so Integer with "42" gives
      // Integer 42; a type without such a constructor throws NoSuchMethodException.
      Constructor<?> constructor = type.getConstructor(String.class);
      number = constructor.newInstance(value);
    }
    return number;
  }

  @Override
  public boolean isSupported(Class<?> type) {
    return Number.class.isAssignableFrom(type);
  }

}
