/*
 * Parses a trimmed string into a LocalDate, by default with a year-month-day pattern, or with a
 * DateTimeFormatter pattern given as the second argument.
 */
package id.meteor.springboot.admin.converter;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class LocalDateConverter extends TypeConverter {

  /**
   * Default pattern of dash-separated four-digit year, two-digit month and two-digit day; text
   * with a time part fails to parse.
   */
  private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

  public LocalDateConverter() {
  }

  public LocalDateConverter(Class<?> type) {
    super(type);
    if (!isSupported(type)) {
      throw new RuntimeException("Unsupported type: " + type);
    }
  }

  @Override
  public Object convert(String... args) throws Exception {
    String value = args.length != 0 ? args[0].trim() : "";
    LocalDate date;
    // Blank input gives null; text that does not match the pattern throws DateTimeParseException.
    if (value.isEmpty()) {
      date = null;
    } else {
      DateTimeFormatter formatter = FORMATTER;
      // A second argument builds a formatter for this call only, so the shared default formatter
      // is never changed.
      if (args.length > 1) {
        formatter = DateTimeFormatter.ofPattern(args[1]);
      }
      date = LocalDate.parse(value, formatter);
    }
    return date;
  }

  @Override
  public boolean isSupported(Class<?> type) {
    return LocalDate.class.isAssignableFrom(type);
  }
}
