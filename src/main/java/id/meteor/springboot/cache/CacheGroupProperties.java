package id.meteor.springboot.cache;

import static java.lang.Boolean.FALSE;

import java.util.Optional;

/**
 * Configuration of one cache group
 * 
 * Every Optional field holds a present value by default. The group handlers call get() on a
 * non-null one, so setters must never store an empty Optional.
 */
public class CacheGroupProperties {

	private String name;
	/**
	 * Maximum number of keys; 0 means unlimited (size() and keys() then report unknown).
	 */
	private Optional<Integer> limit = Optional.of(0);
	private Optional<Boolean> nullable = Optional.of(FALSE);
	/**
	 * Expiry in milliseconds applied on every put; 0 means the entry never expires.
	 */
	private Optional<Long> expiry = Optional.of(0L);

	public void setName(final String name) {
		this.name = name;
	}

	public void setLimit(final Optional<Integer> limit) {
		this.limit = limit;
	}

	public void setNullable(final Optional<Boolean> nullable) {
		this.nullable = nullable;
	}

	public void setExpiry(final Optional<Long> expiry) {
		this.expiry = expiry;
	}

	public String getName() {
		return name;
	}

	public Optional<Integer> getLimit() {
		return limit;
	}

	public Optional<Boolean> getNullable() {
		return nullable;
	}

	public Optional<Long> getExpiry() {
		return expiry;
	}

}
