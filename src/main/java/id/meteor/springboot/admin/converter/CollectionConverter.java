/*
 * Recognises any Collection type, such as List or Set, and the typed constructor throws a
 * RuntimeException for other classes; convert ignores its arguments and returns null.
 */
package id.meteor.springboot.admin.converter;

import java.util.Collection;

public class CollectionConverter extends TypeConverter {

  public CollectionConverter() {
  }

  public CollectionConverter(Class<?> type) {
    super(type);
    if (!isSupported(type)) {
      throw new RuntimeException("Unsupported type: " + type);
    }
  }

  @Override
  public Object convert(String... args) throws Exception {
    return null;
  }

  @Override
  public boolean isSupported(Class<?> type) {
    return Collection.class.isAssignableFrom(type);
  }
}
