/*
 * Parses a trimmed string into a LocalDateTime, by default with date, 24-hour time and
 * milliseconds, or with a DateTimeFormatter pattern given as the second argument.
 */
package id.meteor.springboot.admin.converter;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class LocalDateTimeConverter extends TypeConverter {

  /**
   * Default pattern requires every part, so a value without the millisecond fraction fails to
   * parse.
   */
  private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

  public LocalDateTimeConverter() {
  }

  public LocalDateTimeConverter(Class<?> type) {
    super(type);
    if (!isSupported(type)) {
      throw new RuntimeException("Unsupported type: " + type);
    }
  }

  @Override
  public Object convert(String... args) throws Exception {
    String value = args.length != 0 ? args[0].trim() : "";
    LocalDateTime datetime;
    // Blank input gives null; text that does not fully match the pattern throws
    // DateTimeParseException.
    if (value.isEmpty()) {
      datetime = null;
    } else {
      DateTimeFormatter formatter = FORMATTER;
      // A second argument builds a formatter for this call only, so the shared default formatter
      // is never changed.
      if (args.length > 1) {
        formatter = DateTimeFormatter.ofPattern(args[1]);
      }
      datetime = LocalDateTime.parse(value, formatter);
    }
    return datetime;
  }

  @Override
  public boolean isSupported(Class<?> type) {
    return LocalDateTime.class.isAssignableFrom(type);
  }
}
