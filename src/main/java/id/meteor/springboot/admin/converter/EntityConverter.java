/*
 * Recognises any subclass of EntityBase through isSupported; convert ignores its arguments and
 * returns null.
 */
package id.meteor.springboot.admin.converter;

import id.meteor.springboot.entity.EntityBase;

public class EntityConverter extends TypeConverter {

  public EntityConverter() {
  }

  public EntityConverter(Class<?> type) {
    super(type);
  }

  @Override
  public Object convert(String... args) throws Exception {
    return null;
  }

  @Override
  public boolean isSupported(Class<?> type) {
    return EntityBase.class.isAssignableFrom(type);
  }
}
