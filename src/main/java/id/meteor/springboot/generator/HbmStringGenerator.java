/*
 * Holds a generator name and a strategy string as shared constants.
 */
package id.meteor.springboot.generator;

public class HbmStringGenerator {
	public static final String NAME = "hbm_uuid";
	public static final String STRATEGY = "uuid";
}
