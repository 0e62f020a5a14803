/*
 * Base of the converters that turn request strings into a field's type; of(type) picks the first
 * converter, in the order below, whose isSupported accepts the type.
 */
package id.meteor.springboot.admin.converter;

public abstract class TypeConverter {

  /**
   * Primitives and their wrappers have separate converters; any other Number goes to NumberConverter.
   */
  private static final TypeConverter[] CONVERTERS = {
      new StringConverter(), new CharacterConverter(), new BoolConverter(), new BooleanConverter(),
      new IntegerConverter(), new LongConverter(), new FloatConverter(), new DoubleConverter(),
      new NumberConverter(), new DateConverter(), new LocalDateConverter(),
      new LocalDateTimeConverter(), new LocalTimeConverter(), new EntityConverter(),
      new CollectionConverter() };

  protected Class<?> type;

  public TypeConverter() {
  }

  public TypeConverter(Class<?> type) {
    this.type = type;
  }

  public abstract Object convert(String... args) throws Exception;

  public abstract boolean isSupported(Class<?> type);

  /**
   * The converter for the type, built with its typed constructor, or null when none supports it.
   */
  public static TypeConverter of(Class<?> type) {
    for (TypeConverter converter : CONVERTERS) {
      if (converter.isSupported(type)) {
        try {
          return converter.getClass().getConstructor(Class.class).newInstance(type);
        } catch (ReflectiveOperationException e) {
          throw new RuntimeException(e);
        }
      }
    }
    return null;
  }

}
