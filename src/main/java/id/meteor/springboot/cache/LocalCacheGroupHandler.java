package id.meteor.springboot.cache;

import id.meteor.springboot.mapper.DataMapper;
import id.meteor.springboot.mapper.DataMapperImpl;
import id.meteor.springboot.task.TaskHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.InitializingBean;

/**
 * Implementation of CacheGroupHandler that provides in-memory cache with group management
 * 
 * This implementation manages multiple independent cache groups where each group
 * has its own configuration (limit, nullable, expiry) and isolated cache storage.
 */
public class LocalCacheGroupHandler implements CacheGroupHandler, InitializingBean {

	/**
	 * Filled once by afterPropertiesSet and only read afterwards; lookups go by the trimmed group
	 * name, so a caller passing " a " finds nothing even if the configured name was " a ".
	 */
	private Map<String, CacheGroupVariable> mapGroupVariables;
	/**
	 * Guards every group operation; stays false if afterPropertiesSet throws part-way through the
	 * group list.
	 */
	private boolean initialized = false;

	private TaskHandler taskHandler;
	private DataMapper dataMapper;
	private List<CacheGroupProperties> groups;

	public void setTaskHandler(TaskHandler taskHandler) {
		this.taskHandler = taskHandler;
	}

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
	 * Initialize cache group handler with configuration
	 * 
	 * @throws Exception if groups not specified or invalid configuration
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		// An empty group list is rejected rather than yielding a handler on which every call fails
		// with "not registered".
		if (this.groups == null || this.groups.isEmpty()) {
			throw new Exception("groups is required");
		}
		if (this.dataMapper == null) {
			// Shared by all group handlers created below; LocalCacheHandler would otherwise build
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
			
			LocalCacheHandler handler = new LocalCacheHandler();
			handler.setDataMapper(this.dataMapper);
			// A missing limit becomes 0, which the handler treats as unlimited and which also
			// makes size() return -1 and keys() return null.
			handler.setLimit(group.getLimit() != null ? group.getLimit().get() : Integer.valueOf(0));
			handler.setNullable(group.getNullable() != null ? group.getNullable().get() : Boolean.FALSE);
			handler.setTaskHandler(this.taskHandler);
			// Each per-group handler must be initialized here, or its first get/put throws.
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
		// Expiry is applied after put because the store only exists once put created it; a null
		// value with nullable off creates no store, so this call does nothing. A missing or
		// non-positive expiry means the entry never expires, and a re-put resets the clock.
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
			throw new RuntimeException("LocalCacheGroupHandler not initialized; call afterPropertiesSet() before using it");
		}
	}
}
