package id.meteor.springboot.cache;

import com.fasterxml.jackson.core.type.TypeReference;

import id.meteor.springboot.mapper.DataMapper;
import id.meteor.springboot.mapper.DataMapperImpl;
import id.meteor.springboot.task.TaskHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;

/**
 * Implementation of CacheHandler that provides Redis-based caching with key management
 * 
 * This implementation stores cache entries in Redis with a prefix namespace and
 * maintains a key list for limit management and key enumeration. It supports
 * cache invalidation, expiry, null values, and task execution for asynchronous operations.
 */
public class RedisCacheHandler implements CacheHandler, InitializingBean {

	/**
	 * Single-byte marker stored in place of a cached null so that a cached null can be told apart
	 * from a missing key.
	 */
	private static final byte[] NULL = new byte[] { 0 };
	/**
	 * The key list for a group lives in Redis under this string followed by the prefix.
	 */
	private static final String KEYS = "##__KEYS__##__@";

	private boolean initialized = false;

	private String prefix;
	private Boolean nullable;
	private Integer limit;

	private RedisTemplate<String, byte[]> redisTemplate;
	private DataMapper dataMapper;
	private TaskHandler taskHandler;

	/**
	 * Set key prefix for Redis namespace isolation
	 * 
	 * @param prefix The prefix for all cache keys
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * Set whether null values can be cached
	 * 
	 * @param nullable true if null values can be cached, false otherwise
	 */
	public void setNullable(Boolean nullable) {
		this.nullable = nullable;
	}

	/**
	 * Set maximum number of keys to maintain
	 * 
	 * @param limit Maximum number of keys (0 for unlimited)
	 */
	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	/**
	 * Set Redis template for cache operations
	 * 
	 * @param redisTemplate Redis template instance
	 */
	public void setRedisTemplate(RedisTemplate<String, byte[]> redisTemplate) {
		this.redisTemplate = redisTemplate;
	}

	/**
	 * Set data mapper for serialization/deserialization
	 * 
	 * @param dataMapper Data mapper instance
	 */
	public void setDataMapper(DataMapper dataMapper) {
		this.dataMapper = dataMapper;
	}

	/**
	 * Set task handler for asynchronous operations
	 * 
	 * @param taskHandler Task handler instance
	 */
	public void setTaskHandler(TaskHandler taskHandler) {
		this.taskHandler = taskHandler;
	}

	/**
	 * Get Redis template instance
	 * 
	 * @return Redis template instance
	 */
	public RedisTemplate<String, byte[]> getRedisTemplate() {
		return redisTemplate;
	}

	/**
	 * Initialize cache handler with configuration
	 * 
	 * @throws Exception if redisTemplate is null
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		if (this.redisTemplate == null) {
			throw new Exception("redisTemplate is required");
		}
		if (this.dataMapper == null) {
			this.dataMapper = new DataMapperImpl(true);
		}
		// An empty prefix disables key tracking, so keys(), size(), clear() and limit eviction do
		// nothing.
		this.prefix = this.prefix != null ? this.prefix.trim() : "";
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
	@Override
	public <T> T get(Class<T> type, String key, Callable<T> callable) {
		this.initialized();
		ValueOperations<String, byte[]> operation = this.redisTemplate.opsForValue();
		byte[] value = operation.get(this.unique(key));
		if (value == null) {
			if (callable != null) {
				try {
					T cvalue = callable.call();
					// A null from the callable is returned but not cached unless nullable is true,
					// so the callable runs again on the next miss.
					return this.put(type, key, cvalue);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			} else {
				return null;
			}
		} else {
			// Treats any one-byte value equal to the marker as a cached null.
			if (value.length == 1 && value[0] == NULL[0]) {
				return null;
			}
			return this.dataMapper.read(value, type);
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
		if (!Boolean.TRUE.equals(this.nullable)  && value == null) {
			return value;
		}
		ValueOperations<String, byte[]> operation = this.redisTemplate.opsForValue();
		// Null is stored as the marker because Redis cannot hold a null value.
		byte[] bytes = value != null ? this.dataMapper.writeAsBytes(value, DataMapper.Format.JSON) : NULL;
		operation.set(this.unique(key), bytes);
		// The key list update follows the value write and may run asynchronously, so the list can
		// briefly lag behind Redis.
		this.runTask(this.addKey(key));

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
		if (expiryInMillis > 0L) {
			// Non-positive values leave the key's current TTL unchanged instead of removing it.
			this.redisTemplate.expire(this.unique(key), expiryInMillis, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Delete a cache entry
	 * 
	 * @param key The cache key
	 */
	@Override
	public void delete(String key) {
		this.initialized();
		this.redisTemplate.delete(this.unique(key));
		// The value is deleted at once; removal from the key list may happen later on another
		// thread.
		this.runTask(this.delKey(key));
	}

	/**
	 * Get cache size
	 * 
	 * @return Number of cached entries or -1 if unknown
	 */
	@Override
	public int size() {
		List<String> keys = this.keys();
		if (keys == null) {
			return -1;
		}
		return keys.size();
	}

	/**
	 * Clear all cache entries
	 */
	@Override
	public void clear() {
		// Only keys recorded in the key list are deleted, so with no prefix or limit 0 nothing is
		// removed; the key list entry itself is removed with them.
		this.runTask(this.clearKeys());
	}

	/**
	 * Get all cache keys
	 * 
	 * @return List of cache keys or null if there is no prefix or limit is 0
	 */
	@Override
	public List<String> keys() {
		this.initialized();
		// Without a prefix or with limit 0 no key list is kept, so the keys are reported as
		// unknown.
		if (this.prefix.isEmpty() || this.limit == 0) {
			return null;
		}
		ValueOperations<String, byte[]> operation = this.redisTemplate.opsForValue();
		byte[] bytes = operation.get(KEYS + this.prefix);
		if (bytes == null) {
			// No list stored yet means no tracked keys, not unknown.
			return new ArrayList<>();
		}
		TypeReference<ArrayList<String>> type = new TypeReference<ArrayList<String>>() {};
		return this.dataMapper.read(bytes, type, DataMapper.Format.JSON);
	}
	
	/**
	 * Generate unique key with prefix
	 * 
	 * @param key The original key
	 * @return The unique key with prefix
	 */
	private String unique(String key) {
		return this.prefix + key;
	}
	
	/**
	 * Create runnable to add key to key list
	 * 
	 * @param key The key to add
	 * @return Runnable for key addition task
	 */
	private Runnable addKey(String key) {
		return new Runnable() {

			@Override
			public void run() {
				if (prefix.isEmpty() || limit == 0) {
					return;
				}
				// The key list holds full prefixed keys, so evicted entries can be deleted
				// directly.
				String ukey = unique(key);
				ValueOperations<String, byte[]> operation = redisTemplate.opsForValue();
				// Read, change and write of the list are separate commands; runTask runs them one
				// task at a time in this handler, but handlers in other processes on the same
				// prefix can still lose each other's changes.
				byte[] bytes = operation.get(KEYS + prefix);
				List<String> keys = new ArrayList<>();
				if (bytes != null) {
					TypeReference<ArrayList<String>> type = new TypeReference<ArrayList<String>>() {};
					keys = dataMapper.read(bytes, type, DataMapper.Format.JSON);
				}
				keys.remove(ukey);
				// Removing then appending moves the key to the end, so a re-put counts as newest.
				keys.add(ukey);
				
				int size = keys.size();
				List<String> evicted = new ArrayList<>();
				if (size > limit) {
					// Remove from first index if over limit
					int diff = size - limit;
					for (int i = 0; i < diff; i++) {
						String k = keys.remove(0);
						evicted.add(k);
					}
				}
				// The shortened list is written before the evicted values are deleted.
				operation.set(KEYS + prefix, dataMapper.writeAsBytes(keys, DataMapper.Format.JSON));
				while (!evicted.isEmpty()) {
					redisTemplate.delete(evicted.remove(0));
				}
			}
		};
	}
	
	/**
	 * Create runnable to delete key from key list
	 * 
	 * @param key The key to delete
	 * @return Runnable for key deletion task
	 */
	private Runnable delKey(String key) {
		return new Runnable() {

			@Override
			public void run() {
				if (prefix.isEmpty() || limit == 0) {
					return;
				}
				String ukey = unique(key);
				ValueOperations<String, byte[]> operation = redisTemplate.opsForValue();
				byte[] bytes = operation.get(KEYS + prefix);
				if (bytes == null) {
					return;
				}
				TypeReference<ArrayList<String>> type = new TypeReference<ArrayList<String>>() {};
				List<String> keys = dataMapper.read(bytes, type, DataMapper.Format.JSON);
				keys.remove(ukey);
				operation.set(KEYS + prefix, dataMapper.writeAsBytes(keys, DataMapper.Format.JSON));
			}
		};
	}
	
	/**
	 * Create runnable to clear all cache entries
	 * 
	 * @return Runnable for clear all task
	 */
	private Runnable clearKeys() {
		return new Runnable() {

			@Override
			public void run() {
				List<String> keys = keys();
				if (keys == null) {
					return;
				}
				while (!keys.isEmpty()) {
					redisTemplate.delete(keys.remove(0));
				}
				redisTemplate.delete(KEYS + prefix);
			}
		};
	}
	
	/**
	 * Execute task through task handler if available
	 * 
	 * @param task The task to execute
	 */
	private void runTask(Runnable task) {
		// The key list tasks run one at a time, so that none overwrites another's change.
		Runnable serial = () -> {
			synchronized (this) {
				task.run();
			}
		};
		if (this.taskHandler != null) {
			this.taskHandler.execute(serial);
		} else {
			serial.run();
		}
	}
	
	/**
	 * Check if handler is initialized
	 * 
	 * @throws RuntimeException if not initialized
	 */
	private void initialized() {
		if (!this.initialized) {
			throw new RuntimeException("RedisCacheHandler not initialized; call afterPropertiesSet() before using it");
		}
	}
}
