/*
 * Hibernate id generator that keeps an identifier already set on the entity and otherwise makes a
 * 20-digit string. The string is a 17-digit timestamp (day, hour, year, second, minute,
 * millisecond, month, in that order) followed by a 3-digit counter. configure stores the entity
 * name, and generate uses it to read the entity's current identifier.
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

public class Serial20DigitGenerator extends UUIDGenerator {
    
    public static final String NAME = "Serial20DigitGenerator";
    public static final String STRATEGY = "id.meteor.springboot.generator.Serial20DigitGenerator";
	private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("ddHHyyyyssmmSSSMM");
	private static AtomicLong atomicLong = new AtomicLong();
	
	private String entityName;

    @Override
    public void configure(Type type, Properties params, ServiceRegistry serviceRegistry) throws MappingException {
    	entityName = params.getProperty(ENTITY_NAME);
    	super.configure(type, params, serviceRegistry);
    }

    @Override
    public Serializable generate(SharedSessionContractImplementor session, Object object) throws HibernateException {
    	Serializable id = session.getEntityPersister(entityName, object).getIdentifier(object, session);
    	// The literal string "null" counts as a missing id, just like null, so both get a new
    	// serial.
    	if (id == null || "null".equals(id)) id = createSerial();
        return id;
    }
    
    public static String createSerial() {
    	String prefix = LocalDateTime.now().format(formatter);
    	// The counter is shared across all entities and wraps modulo 1000; counter 1234 gives
    	// suffix 234, and 5 is padded to 005.
    	long number = atomicLong.getAndIncrement() % 1000;
    	String suffix = StringUtils.leftPad(number + "", 3, '0');
    	return prefix + suffix;
    }
}
