/*
 * Parses a trimmed string into a LocalTime, by default as hours, minutes, seconds and
 * milliseconds, or with a DateTimeFormatter pattern given as the second argument.
 */
package id.meteor.springboot.admin.converter;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

public class LocalTimeConverter extends TypeConverter {

  /**
   * Default pattern needs the fraction, so a plain hours-minutes-seconds value fails unless a
   * custom pattern is passed.
   */
  private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

  public LocalTimeConverter() {
  }

  public LocalTimeConverter(Class<?> type) {
    super(type);
    if (!isSupported(type)) {
      throw new RuntimeException("Unsupported type: " + type);
    }
  }

  @Override
  public Object convert(String... args) throws Exception {
    String value = args.length != 0 ? args[0].trim() : "";
    LocalTime time;
    // Blank input gives null; text that does not fully match the pattern throws
    // DateTimeParseException.
    if (value.isEmpty()) {
      time = null;
    } else {
      DateTimeFormatter formatter = FORMATTER;
      if (args.length > 1) {
        formatter = DateTimeFormatter.ofPattern(args[1]);
      }
      time = LocalTime.parse(value, formatter);
    }
    return time;
  }

  @Override
  public boolean isSupported(Class<?> type) {
    return LocalTime.class.isAssignableFrom(type);
  }
}
