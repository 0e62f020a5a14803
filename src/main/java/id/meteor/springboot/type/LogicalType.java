/*
 * Logical connectives and/or, parsed from text regardless of case.
 */
package id.meteor.springboot.type;

import java.io.Serializable;

public enum LogicalType implements Serializable {

    and, or;

    /**
     * Returns defaultValue for null or unmatched text; for example "OR" gives or and "xor" gives
     * defaultValue. The one-argument form defaults to null.
     */
    public static LogicalType of(String value, LogicalType defaultValue) {
        for (LogicalType logicalType : values()) {
            if (logicalType.name().equalsIgnoreCase(value)) {
                return logicalType;
            }
        }
        return defaultValue;
    }

    public static LogicalType of(String value) {
        return of(value, null);
    }

}
