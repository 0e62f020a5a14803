package id.meteor.springboot.cache;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Interface for managing cache operations with support for cache invalidation and expiry
 * 
 * This interface provides a simple key-value caching mechanism with support
 * for expiry management, null values, and automatic key limiting.
 */
public interface CacheHandler {

	/**
	 * Get value from cache with computation if missing
	 * 
	 * @param <T> The type of the value
	 * @param type The class type of the value for deserialization
	 * @param key The cache key
	 * @param callable The callable to compute value if not in cache
	 * @return The cached value or computed value
	 */
	public <T> T get(Class<T> type, String key, Callable<T> callable);

	/**
	 * Get value from cache
	 * 
	 * @param <T> The type of the value
	 * @param type The class type of the value for deserialization
	 * @param key The cache key
	 * @return The cached value or null if not exists
	 */
	public <T> T get(Class<T> type, String key);

	/**
	 * Put a value into cache
	 * 
	 * @param <T> The type of the value
	 * @param type The class type of the value for deserialization
	 * @param key The cache key
	 * @param value The value to cache
	 * @return The cached value
	 */
	public <T> T put(Class<T> type, String key, T value);

	/**
	 * Set expiry time for a cache entry
	 * 
	 * @param key The cache key
	 * @param expiryInMillis The expiry time in milliseconds
	 */
	public void expire(String key, long expiryInMillis);

	/**
	 * Delete a cache entry
	 * 
	 * @param key The cache key
	 */
	public void delete(String key);

	/**
	 * Get cache size (If return negative value mean unknown)
	 * 
	 * @return Number of cached entries
	 */
	public int size();

	/**
	 * Clear all cache entries
	 */
	public void clear();

	/**
	 * Get all cache keys (If return null or empty mean unknown)
	 * 
	 * @return List of cache keys
	 */
	public List<String> keys();
}
