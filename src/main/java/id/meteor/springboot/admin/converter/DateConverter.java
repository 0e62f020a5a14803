/*
 * Parses a trimmed string into a java.util.Date, for Date and its subclasses, with an optional
 * SimpleDateFormat pattern as the second argument.
 */
package id.meteor.springboot.admin.converter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateConverter extends TypeConverter {

  /**
   * Default pattern: four-digit year, 24-hour clock and milliseconds after a dot.
   */
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  public DateConverter() {
  }

  public DateConverter(Class<?> type) {
    super(type);
    if (!isSupported(type)) {
      throw new RuntimeException("Unsupported type: " + type);
    }
  }

  @Override
  public Object convert(String... args) throws Exception {
    String value = args.length != 0 ? args[0].trim() : "";
    Date date;
    // Blank input gives null rather than a parse error.
    if (value.isEmpty()) {
      date = null;
    } else {
      // A copy for each call, since a SimpleDateFormat shared between threads gives wrong dates.
      SimpleDateFormat format = (SimpleDateFormat) DATE_FORMAT.clone();
      // A second argument replaces the default pattern for this call only; text that does not fit
      // the pattern throws ParseException.
      if (args.length > 1) {
        format = new SimpleDateFormat(args[1]);
      }
      date = format.parse(value);
    }
    return date;
  }

  @Override
  public boolean isSupported(Class<?> type) {
    return Date.class.isAssignableFrom(type);
  }

}
