/*
 * Turns a string into a Character holding its first char; only the Character wrapper passes
 * isSupported.
 */
package id.meteor.springboot.admin.converter;

public class CharacterConverter extends TypeConverter {

  public CharacterConverter() {
  }

  public CharacterConverter(Class<?> type) {
    super(type);
    if (!isSupported(type)) {
      throw new RuntimeException("Unsupported type: " + type);
    }
  }

  @Override
  public Object convert(String... args) throws Exception {
    // The value is not trimmed here, unlike most converters, so " x" yields a space character.
    String value = args.length != 0 ? args[0] : null;
    Character character;
    // Null or empty input gives null; characters after the first are dropped, so "abc" gives 'a'.
    if (value == null || value.isEmpty()) {
      character = null;
    } else {
      character = new Character(value.charAt(0));
    }
    return character;
  }

  @Override
  public boolean isSupported(Class<?> type) {
    return Character.class.isAssignableFrom(type);
  }

}
