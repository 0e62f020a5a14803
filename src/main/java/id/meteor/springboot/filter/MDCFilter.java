/*
 * Servlet filter that puts a fresh id from StringIdGenerator.createId into the logging context
 * under traceId for each request, then runs the rest of the chain.
 */
package id.meteor.springboot.filter;

import id.meteor.springboot.generator.StringIdGenerator;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.MDC;
import org.springframework.web.filter.OncePerRequestFilter;

public class MDCFilter extends OncePerRequestFilter {
	public void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        try {
        	MDC.put("traceId", StringIdGenerator.createId());
        	filterChain.doFilter(request, response);
        } finally {
            // Clearing in finally removes every MDC entry, not just traceId, so a pooled thread
            // carries nothing into its next request, even when the chain throws.
            MDC.clear();
        }
	}
}
