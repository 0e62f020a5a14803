/*
 * Runs the MDC filter twice with a chain that records the traceId it sees, then once with a chain
 * that throws. The test expects an id to be present during each chain, to differ between requests,
 * and to be removed from MDC once the filter returns, even when the chain fails.
 */
package id.meteor.springboot.filter;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class MDCFilterTest {

	@Test
	void traceIdIsFreshPerRequestAndClearedAfter() throws Exception {
		MDCFilter filter = new MDCFilter();
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			// The lambda runs inside the filter, so it sees MDC as the filter set it; reading it
			// after doFilter shows only the cleared state.
			filter.doFilter(new MockHttpServletRequest(), new MockHttpServletResponse(), (req, res) -> ids.add(MDC.get("traceId")));
			assertNull(MDC.get("traceId"));
		}
		assertNotNull(ids.get(0));
		assertNotEquals(ids.get(0), ids.get(1));

		assertThrows(ServletException.class, () -> filter.doFilter(new MockHttpServletRequest(), new MockHttpServletResponse(), (req, res) -> {
			throw new ServletException("boom");
		}));
		assertNull(MDC.get("traceId"));
	}
}
