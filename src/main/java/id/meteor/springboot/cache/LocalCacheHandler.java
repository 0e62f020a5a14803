package id.meteor.springboot.cache;

import id.meteor.springboot.mapper.DataMapper;
import id.meteor.springboot.mapper.DataMapperImpl;
import id.meteor.springboot.task.TaskHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.InitializingBean;

/**
 * Implementation of CacheHandler that provides in-memory cache with key limiting and expiry support
 * 
 * This implementation supports cache entry expiration, key limiting, null values,
 * and task execution for asynchronous operations.
 */
public class LocalCacheHandler implements CacheHandler, InitializingBean {

	private final List<String> keys = Collections.synchronizedList(new ArrayList<>());
	private final Map<String, LocalCacheStore> stores = Collections.synchronizedMap(new HashMap<>());
	private boolean initialized = false;

	private Boolean nullable;
	private Integer limit;
	private DataMapper dataMapper;
	private TaskHandler taskHandler;

	public void setNullable(Boolean nullable) {
		this.nullable = nullable;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public void setDataMapper(DataMapper dataMapper) {
		this.dataMapper = dataMapper;
	}

	public void setTaskHandler(TaskHandler taskHandler) {
		this.taskHandler = taskHandler;
	}

	/**
	 * Initialize cache handler with configuration
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		if (this.dataMapper == null) {
			this.dataMapper = new DataMapperImpl(true);
		}
		if (this.nullable == null) {
			this.nullable = false;
		}
		if (this.limit == null || this.limit < 0) {
			this.limit = 0;
		}
		this.initialized = true;
	}

	/**
	 * Get value from cache with optional computation
	 * 
	 * @param <T> The type of the value
	 * @param type The class type of the value for deserialization
	 * @param key The cache key
	 * @param callable The callable to compute value if not in cache
	 * @return The cached value or computed value
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(Class<T> type, String key, Callable<T> callable) {
		this.initialized();
		// Expired entries are removed lazily only here; an entry nobody reads again stays in the
		// maps until limitKeys evicts it or clear runs.
		LocalCacheStore<T> store = this.stores.get(key);
		// Expired entries are treated as missing
		if (store != null && store.isExpired()) {
			this.delete(key);
			store = null;
		}
		if (store == null) {
			if (callable != null) {
				try {
					T value = callable.call();
					// A null from the callable is returned but not cached unless nullable is true,
					// so the callable runs again on the next miss.
					return this.put(type, key, value);
				} catch (Exception e) {
					// Checked exceptions from the callable are wrapped, so callers see an
					// unchecked RuntimeException.
					throw new RuntimeException(e);
				}
			} else {
				return null;
			}
		} else {
			T value = store.getValue();
			if (value != null) {
				// The value is round-tripped through JSON on every read so callers get a fresh
				// copy and changes to it do not alter the cached entry.
				byte[] bytes = this.dataMapper.writeAsBytes(value, DataMapper.Format.JSON);
				return this.dataMapper.read(bytes, type);
			} else {
				return value;
			}
		}
	}

	/**
	 * Get value from cache
	 * 
	 * @param <T> The type of the value
	 * @param type The class type of the value for deserialization
	 * @param key The cache key
	 * @return The cached value or null if not exists
	 */
	@Override
	public <T> T get(Class<T> type, String key) {
		return this.get(type, key, null);
	}

	/**
	 * Put a value into cache with key management
	 * 
	 * @param <T> The type of the value
	 * @param type The class type of the value for deserialization
	 * @param key The cache key
	 * @param value The value to cache
	 * @return The cached value
	 */
	@Override
	public <T> T put(Class<T> type, String key, T value) {
		this.initialized();
		// With nullable off, a null put is ignored and any existing entry for the key is kept.
		if (!Boolean.TRUE.equals(this.nullable)  && value == null) {
			return value;
		}
		// Removing then appending moves the key to the end of the list, so a re-put counts as
		// newest and is evicted last.
		// The key list and the store change under the list's lock, as eviction does, so a
		// concurrent put or eviction cannot leave a key twice or a store without its key.
		synchronized (this.keys) {
			this.keys.remove(key);
			// List.add always returns true, so this block always runs.
			if (this.keys.add(key)) {
				T cvalue;
				if (value != null) {
					byte[] bytes = this.dataMapper.writeAsBytes(value, DataMapper.Format.JSON);
					// Stored as a JSON copy so later changes to the caller's object do not reach the
					// cache.
					cvalue = this.dataMapper.read(bytes, type);
				} else {
					cvalue = value;
				}
				// A fresh store has no expiry; the group handler sets one afterwards.
				this.stores.put(key, new LocalCacheStore<>(cvalue));
				// Eviction may run on another thread via taskHandler, so the list can briefly exceed
				// the limit.
				this.runTask(this.limitKeys());
			}
		}
		
		return value;
	}

	/**
	 * Set expiry time for a cache entry
	 * 
	 * @param key The cache key
	 * @param expiryInMillis The expiry time in milliseconds
	 */
	@Override
	public void expire(String key, long expiryInMillis) {
		this.initialized();
		LocalCacheStore<?> store = this.stores.get(key);
		if (store != null) {
			store.setExpiry(expiryInMillis);
		}
	}

	/**
	 * Delete a cache entry
	 * 
	 * @param key The cache key
	 */
	@Override
	public void delete(String key) {
		this.keys.remove(key);
		this.stores.remove(key);
	}

	/**
	 * Get cache size
	 * 
	 * @return Number of cached entries or -1 if limit is 0
	 */
	@Override
	public int size() {
		// With limit 0 the size is reported as unknown (-1), even though the key list is still
		// kept up to date.
		if (this.limit == 0) {
			return -1;
		}
		return this.keys.size();
	}

	/**
	 * Clear all cache entries
	 */
	@Override
	public void clear() {
		this.keys.clear();
		this.stores.clear();
	}

	/**
	 * Get all cache keys
	 * 
	 * @return List of cache keys or null if limit is 0
	 */
	@Override
	public List<String> keys() {
		if (this.limit == 0) {
			return null;
		}
		// A read-only view backed by the live synchronized list; iterating it while other threads
		// put or delete requires synchronizing on the list.
		return Collections.unmodifiableList(this.keys);
	}

	/**
	 * Create runnable to limit number of cache keys
	 * 
	 * @return Runnable for key limiting task
	 */
	private Runnable limitKeys() {
		return new Runnable() {

			@Override
			public void run() {
				// Reads the limit at run time; 0 disables eviction.
				if (limit == 0) {
					return;
				}
				// The check and the removals hold the list's lock, so a concurrent put or clear
				// cannot make them evict too much or remove from an empty list.
				synchronized (keys) {
					int size = keys.size();
					if (size > limit) {
						// Remove from first index if over limit
						int diff = size - limit;
						for (int i = 0; i < diff; i++) {
							String k = keys.remove(0);
							stores.remove(k);
						}
					}
				}
			}
		};
	}
	
	/**
	 * Execute task through task handler if available
	 * 
	 * @param task The task to execute
	 */
	private void runTask(Runnable task) {
		if (this.taskHandler != null) {
			this.taskHandler.execute(task);
		} else {
			task.run();
		}
	}
	
	/**
	 * Check if handler is initialized
	 * 
	 * @throws RuntimeException if not initialized
	 */
	private void initialized() {
		if (!this.initialized) {
			throw new RuntimeException("LocalCacheHandler not initialized; call afterPropertiesSet() before using it");
		}
	}
}
