/*
 * Checks that LogicalType.of matches names ignoring case and returns the given default for unknown
 * or null names. Without a default, an unknown name gives null.
 */
package id.meteor.springboot.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class LogicalTypeTest {

	@Test
	void ofMatchesIgnoringCaseElseDefault() {
		assertEquals(LogicalType.or, LogicalType.of("OR"));
		assertEquals(LogicalType.and, LogicalType.of("And", LogicalType.or));
		assertEquals(LogicalType.and, LogicalType.of("xor", LogicalType.and));
		assertEquals(LogicalType.or, LogicalType.of(null, LogicalType.or));
		assertNull(LogicalType.of("xor"));
	}
}
