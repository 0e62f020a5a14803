/*
 * Passes the first argument through unchanged as the String value, for String and its assignable
 * types.
 */
package id.meteor.springboot.admin.converter;

public class StringConverter extends TypeConverter {

  public StringConverter() {
  }

  public StringConverter(Class<?> type) {
    super(type);
    if (!isSupported(type)) {
      throw new RuntimeException("Unsupported type: " + type);
    }
  }

  @Override
  public Object convert(String... args) throws Exception {
    // No trimming: an empty string stays empty, and no arguments give null.
    return args.length != 0 ? args[0] : null;
  }

  @Override
  public boolean isSupported(Class<?> type) {
    return String.class.isAssignableFrom(type);
  }

}
