package id.meteor.springboot.cache;

/**
 * Internal class to hold cache group configuration and handler
 * 
 * This class stores the properties and handler instance for each cache group,
 * allowing the cache group handler to manage multiple independent cache groups.
 */
class CacheGroupVariable {

	/**
	 * Cache group configuration properties
	 */
	public CacheGroupProperties properties;
	
	/**
	 * Cache handler instance for this group
	 */
	public CacheHandler handler;
}
