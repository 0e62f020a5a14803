package id.meteor.springboot.cache;

import id.meteor.springboot.mapper.DataMapper;
import id.meteor.springboot.mapper.DataMapperImpl;
import id.meteor.springboot.task.TaskHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * Implementation of CacheGroupHandler that provides Redis-based caching with group management
 * 
 * This implementation manages multiple independent cache groups where each group
 * has its own configuration (limit, nullable, expiry) and isolated Redis namespace.
 * It uses RedisTemplate for Redis operations and supports all basic cache operations.
 */
public class RedisCacheGroupHandler implements CacheGroupHandler, InitializingBean {

	private Map<String, CacheGroupVariable> mapGroupVariables;
	private boolean initialized = false;

	/**
	 * One template shared by all groups; groups are kept apart only by key prefix.
	 */
	private RedisTemplate<String, byte[]> redisTemplate;
	private TaskHandler taskHandler;
	private DataMapper dataMapper;
	private List<CacheGroupProperties> groups;

	/**
	 * Set Redis template for cache operations
	 * 
	 * @param redisTemplate Redis template instance
	 */
	public void setRedisTemplate(RedisTemplate<String, byte[]> redisTemplate) {
		this.redisTemplate = redisTemplate;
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
	 * Set data mapper for serialization/deserialization
	 * 
	 * @param dataMapper Data mapper instance
	 */
	public void setDataMapper(DataMapper dataMapper) {
		this.dataMapper = dataMapper;
	}

	/**
	 * Set cache group configurations
	 * 
	 * @param groups List of cache group configurations
	 */
	public void setGroups(List<CacheGroupProperties> groups) {
		this.groups = groups;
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
	 * Initialize cache group handler with configuration
	 * 
	 * @throws Exception if redisTemplate or groups not specified, or invalid configuration
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		// An empty group list is rejected rather than yielding a handler on which every call fails
		// with "not registered".
		if (this.groups == null || this.groups.isEmpty()) {
			throw new Exception("groups is required");
		}
		if (this.redisTemplate == null) {
			throw new Exception("redisTemplate is required");
		}
		if (this.dataMapper == null) {
			// Shared by all group handlers created below; RedisCacheHandler would otherwise build
			// its own mapper with a different flag.
			this.dataMapper = new DataMapperImpl(false);
		}

		this.mapGroupVariables = new HashMap<>();
		for (CacheGroupProperties group : this.groups) {
			// Names are trimmed before the empty and duplicate checks, so "a" and " a " count as
			// the same group.
			String name = group.getName() != null ? group.getName().trim() : "";
			if (name.isEmpty()) {
				throw new Exception("Cache group name is required");
			}
			if (this.mapGroupVariables.containsKey(name)) {
				throw new Exception("Duplicate cache group name: " + name);
			}
			
			RedisCacheHandler handler = new RedisCacheHandler();
			handler.setDataMapper(this.dataMapper);
			// A missing limit becomes 0, which disables the key list in Redis; size() then returns
			// -1 and keys() returns null.
			handler.setLimit(group.getLimit() != null ? group.getLimit().get() : Integer.valueOf(0));
			handler.setNullable(group.getNullable() != null ? group.getNullable().get() : Boolean.FALSE);
			// The trimmed group name becomes the Redis key prefix, so group "a" key "1" and group
			// "a1" key "" share the Redis key "a1".
			handler.setPrefix(name);
			handler.setRedisTemplate(this.redisTemplate);
			handler.setTaskHandler(this.taskHandler);
			// Each per-group handler must be initialized here, or its first call throws; this also
			// fails if the template is missing.
			handler.afterPropertiesSet();

			CacheGroupVariable groupVariable = new CacheGroupVariable();
			groupVariable.handler = handler;
			groupVariable.properties = group;
			
			this.mapGroupVariables.put(name, groupVariable);
		}
		
		this.initialized = true;
	}

	/**
	 * Get value from cache group with computation if missing
	 */
	@Override
	public <T> T get(Class<T> type, String group, String key, Callable<T> callable) {
		CacheGroupVariable groupVariable = this.getGroupVariable(group);
		// A value the callable computes is put by the handler, then given the group's expiry as
		// put below does; a value already cached keeps its own.
		boolean[] computed = { false };
		T value = groupVariable.handler.get(type, key, callable == null ? null : () -> {
			computed[0] = true;
			return callable.call();
		});
		if (computed[0]) {
			groupVariable.handler.expire(key, groupVariable.properties.getExpiry() != null ? groupVariable.properties.getExpiry().get() : 0L);
		}
		return value;
	}

	/**
	 * Get value from cache group
	 */
	@Override
	public <T> T get(Class<T> type, String group, String key) {
		return this.get(type, group, key, null);
	}

	/**
	 * Put a value into cache group
	 */
	@Override
	public <T> T put(Class<T> type, String group, String key, T value) {
		CacheGroupVariable groupVariable = this.getGroupVariable(group);
		T result = groupVariable.handler.put(type, key, value);
		// Redis expiry is set in a second command after the SET, so a failure between them leaves
		// the key without a TTL. Non-positive expiry leaves the key's TTL unchanged; a plain SET
		// has already removed any earlier TTL.
		groupVariable.handler.expire(key, groupVariable.properties.getExpiry() != null ? groupVariable.properties.getExpiry().get() : 0L);

		return result;
	}

	/**
	 * Set expiry time for a cache entry in group
	 */
	@Override
	public void expire(String group, String key, long expiryInMillis) {
		CacheGroupVariable groupVariable = this.getGroupVariable(group);
		groupVariable.handler.expire(key, expiryInMillis);
	}

	/**
	 * Delete a cache entry from group
	 */
	@Override
	public void delete(String group, String key) {
		CacheGroupVariable groupVariable = this.getGroupVariable(group);
		groupVariable.handler.delete(key);
	}

	/**
	 * Get cache size for group
	 */
	@Override
	public int size(String group) {
		CacheGroupVariable groupVariable = this.getGroupVariable(group);
		return groupVariable.handler.size();
	}

	/**
	 * Clear all cache entries for group
	 */
	@Override
	public void clear(String group) {
		CacheGroupVariable groupVariable = this.getGroupVariable(group);
		groupVariable.handler.clear();
	}

	/**
	 * Get all cache keys for group
	 */
	@Override
	public List<String> keys(String group) {
		CacheGroupVariable groupVariable = this.getGroupVariable(group);
		return groupVariable.handler.keys();
	}

	/**
	 * Get cache group variable or throw exception if not found
	 * 
	 * @param group The group name
	 * @return The cache group variable
	 */
	private CacheGroupVariable getGroupVariable(String group) {
		// Checked before the map lookup, since mapGroupVariables is null until initialization.
		this.initialized();
		CacheGroupVariable groupVariable = this.mapGroupVariables.get(group);
		if (groupVariable == null) {
			throw new RuntimeException("Cache group is not registered, for: " + group);
		}
		return groupVariable;
	}
	
	/**
	 * Check if handler is initialized
	 * 
	 * @throws RuntimeException if not initialized
	 */
	private void initialized() {
		if (!this.initialized) {
			throw new RuntimeException("RedisCacheGroupHandler not initialized; call afterPropertiesSet() before using it");
		}
	}
}
