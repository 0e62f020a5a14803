/*
 * Makes string ids of the form prefix, dot, 17-digit timestamp, dot, zero-padded counter, or
 * without the prefix part when the prefix is empty. It serves Hibernate entities whose id is
 * unset, and any caller of the static createId. The prefix, suffix width and counter are static,
 * so every generator instance and caller in the JVM shares them.
 */
package id.meteor.springboot.generator;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.UUIDGenerator;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.type.Type;

public class StringIdGenerator extends UUIDGenerator {
	
	public static final String NAME = "StringIdGenerator";
    public static final String STRATEGY = "id.meteor.springboot.generator.StringIdGenerator";
	private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
	private static AtomicLong atomicLong = new AtomicLong();
	private static String prefix = "";
	private static int suffixLength = 4;
	/**
	 * suffixNumber stays equal to 10 to the power suffixLength and bounds the counter to the
	 * suffix width; setSuffixLength updates both together.
	 */
	private static int suffixNumber = (int) Math.pow(10D, suffixLength);
	
	private String entityName;
	
    @Override
    public void configure(Type type, Properties params, ServiceRegistry serviceRegistry) throws MappingException {
    	entityName = params.getProperty(ENTITY_NAME);
    	super.configure(type, params, serviceRegistry);
    }
    
    @Override
    public Serializable generate(SharedSessionContractImplementor session, Object object) throws HibernateException {
    	Serializable id = session.getEntityPersister(entityName, object).getIdentifier(object, session);
    	// An id already on the entity is kept; null or the string "null" is replaced with a
    	// generated one.
    	if (id == null || "null".equals(id)) id = createId();
        return id;
    }
    
    public static void setPrefix(String prefix) {
    	// Null becomes empty and whitespace is trimmed.
    	StringIdGenerator.prefix = prefix != null ? prefix.trim() : "";
    }
    
    public static String getPrefix() {
    	return prefix;
    }
    
    public static void setSuffixLength(int suffixLength) {
    	// Zero or negative widths are ignored, and the previous width stays.
    	if (suffixLength > 0) {
    		StringIdGenerator.suffixLength = suffixLength;
    		suffixNumber = (int) Math.pow(10D, suffixLength);
    	}
    }
    
    public static String createId(String prefix) {
    	String content = LocalDateTime.now().format(formatter);
    	// With the default width 4, counter 12345 gives 2345, and 7 is padded to 0007.
    	long number = atomicLong.getAndIncrement() % suffixNumber;
    	String suffix = StringUtils.leftPad(number + "", suffixLength, '0');
    	return (!prefix.isEmpty() ? prefix + "." : "") + content + "." + suffix;
    }
    
    public static String createId() {
    	return createId(prefix);
    }
}
