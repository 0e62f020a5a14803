/*
 * One persistent field of an EntityInfo: its declared type, the converter that turns request
 * strings into that type (with the @JsonFormat pattern when there is one), the lazy flags of its
 * relation and the facts of its @Column.
 */
package id.meteor.springboot.info;

import id.meteor.springboot.admin.converter.TypeConverter;

import java.lang.reflect.Field;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.FetchType;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import org.hibernate.proxy.HibernateProxy;

import com.fasterxml.jackson.annotation.JsonFormat;

public class FieldInfo {
	private final Field field;
	private final TypeConverter converter;
	private final String format;
	private final boolean lazyObject;
	private final boolean lazyCollection;
	private final Column column;

	FieldInfo(Field field) {
		this.field = field;
		field.setAccessible(true);
		converter = TypeConverter.of(field.getType());
		JsonFormat jsonFormat = field.getAnnotation(JsonFormat.class);
		format = jsonFormat != null && !jsonFormat.pattern().isEmpty() ? jsonFormat.pattern() : null;
		ManyToOne manyToOne = field.getAnnotation(ManyToOne.class);
		OneToOne oneToOne = field.getAnnotation(OneToOne.class);
		lazyObject = (manyToOne != null && manyToOne.fetch() == FetchType.LAZY)
				|| (oneToOne != null && oneToOne.fetch() == FetchType.LAZY);
		OneToMany oneToMany = field.getAnnotation(OneToMany.class);
		ManyToMany manyToMany = field.getAnnotation(ManyToMany.class);
		ElementCollection elementCollection = field.getAnnotation(ElementCollection.class);
		lazyCollection = (oneToMany != null && oneToMany.fetch() == FetchType.LAZY)
				|| (manyToMany != null && manyToMany.fetch() == FetchType.LAZY)
				|| (elementCollection != null && elementCollection.fetch() == FetchType.LAZY);
		column = field.getAnnotation(Column.class);
	}

	public String getName() {
		return field.getName();
	}

	public Class<?> getType() {
		return field.getType();
	}

	public Field getField() {
		return field;
	}

	/**
	 * Reads the field of the object, or of the entity behind a Hibernate proxy.
	 */
	public Object getValue(Object object) {
		if (object instanceof HibernateProxy) {
			object = ((HibernateProxy) object).getHibernateLazyInitializer().getImplementation();
		}
		try {
			return field.get(object);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Throws when the type has no converter; blank input gives what the converter documents.
	 */
	public Object convert(String value) throws Exception {
		if (converter == null) {
			throw new UnsupportedOperationException("No converter for type " + field.getType().getName());
		}
		return format != null ? converter.convert(value, format) : converter.convert(value);
	}

	public TypeConverter getConverter() {
		return converter;
	}

	public String getFormat() {
		return format;
	}

	public boolean isLazyObject() {
		return lazyObject;
	}

	public boolean isLazyCollection() {
		return lazyCollection;
	}

	public String getColumnDefinition() {
		return column != null ? column.columnDefinition() : null;
	}

	public Integer getLength() {
		return column != null ? column.length() : null;
	}

	public Boolean getNullable() {
		return column != null ? column.nullable() : null;
	}

	public Integer getScale() {
		return column != null ? column.scale() : null;
	}

	public Integer getPrecision() {
		return column != null ? column.precision() : null;
	}
}
