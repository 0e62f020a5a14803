/*
 * Attributes of the work running on the current thread, such as the auditor and the entity
 * interceptors the listeners read. Each thread has its own context; an attribute set to null is
 * removed.
 */
package id.meteor.springboot.context;

import java.util.HashMap;
import java.util.Map;

public class RequestContext {

	private static final ThreadLocal<RequestContext> CONTEXT = ThreadLocal.withInitial(RequestContext::new);

	private final Map<String, Object> attributes = new HashMap<>();

	public static RequestContext currentContext() {
		return CONTEXT.get();
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}
}
