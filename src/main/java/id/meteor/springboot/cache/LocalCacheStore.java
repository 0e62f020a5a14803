package id.meteor.springboot.cache;

/**
 * Internal store for cache entries with expiry management
 * 
 * This class wraps cache values with optional expiration timestamps.
 * 
 * @param <V> The type of the cached value
 */
class LocalCacheStore<V> {

	private V value;
	/**
	 * Absolute deadline in epoch milliseconds; 0 means the entry never expires.
	 */
	private long expiry;
	
	/**
	 * Create cache store with value and expiry
	 * 
	 * @param value The value to cache
	 * @param expiryInMillis The expiry time in milliseconds
	 */
	public LocalCacheStore(V value, long expiryInMillis) {
		this.value = value;
		this.setExpiry(expiryInMillis);
	}
	
	/**
	 * Create cache store with value (no expiry)
	 * 
	 * @param value The value to cache
	 */
	public LocalCacheStore(V value) {
		this(value, 0L);
	}

	/**
	 * Check if cache entry has expired
	 * 
	 * @return true if expired, false otherwise
	 */
	public boolean isExpired() {
		if (this.expiry == 0L) {
			return false;
		}
		// Strictly greater than, so an entry still counts as live at exactly its deadline
		// millisecond.
		return System.currentTimeMillis() > this.expiry;
	}

	/**
	 * Set expiry time for cache entry
	 * 
	 * @param expiryInMillis The expiry time in milliseconds (0 for no expiry)
	 */
	public void setExpiry(long expiryInMillis) {
		if (expiryInMillis > 0L) {
			// Example: expiryInMillis 5000 at time 1000 gives a deadline of 6000. Very large
			// inputs can overflow to a negative deadline.
			this.expiry = System.currentTimeMillis() + expiryInMillis;
		} else {
			// Zero or negative input clears any earlier expiry rather than expiring at once.
			this.expiry = 0L;
		}
	}

	/**
	 * Get cached value
	 * 
	 * @return The cached value
	 */
	public V getValue() {
		return this.value;
	}
}
