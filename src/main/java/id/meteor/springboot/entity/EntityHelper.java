/*
 * Query building and lazy loading over the entity metadata. Where carries the HQL where text of a
 * request with its joins and positional parameters; condition builds one comparison whose values
 * are converted to the field's type and bound as parameters, never written into the text; loadLazy
 * initialises named lazy fields while the session is still open.
 */
package id.meteor.springboot.entity;

import id.meteor.springboot.info.EntityInfo;
import id.meteor.springboot.info.FieldInfo;
import id.meteor.springboot.object.Page;
import id.meteor.springboot.type.ConditionType;
import id.meteor.springboot.type.LogicalType;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;

public class EntityHelper {

	private EntityHelper() {
	}

	public static class Where {
		public String alias;
		// join alias -> {join alias, path joined}
		public Map<String, String[]> joins = new LinkedHashMap<>();
		// "" or text starting with "where"
		public String query = "";
		// bound as ?1, ?2... in this order
		public List<Object> parameters = new ArrayList<>();

		public Where(String alias) {
			this.alias = alias;
		}
	}

	/**
	 * Returns { " <logical> <qlField> <comparison with ?index[, ?index+1]>", first parameter or null,
	 * second parameter or null }. A null logical means and, a null condition EQUAL. EQUAL and
	 * NOT_EQUAL with a null value (or one its converter turns into null) become is null / is not
	 * null; the other conditions need a value and throw IllegalArgumentException without one. LIKE
	 * binds the value as given, so the caller writes its own wildcards.
	 */
	public static Object[] condition(int index, EntityInfo entityInfo, String qlField, ConditionType condition, LogicalType logical, String field, String value) {
		String ql = " " + (logical != null ? logical : LogicalType.and) + " " + qlField;
		condition = condition != null ? condition : ConditionType.EQUAL;
		FieldInfo fieldInfo = fieldInfo(entityInfo, field);
		if (condition == ConditionType.LIKE) {
			if (value == null) throw new IllegalArgumentException("Value is required for " + field);
			return new Object[] { ql + " like ?" + index, value, null };
		}
		if (condition == ConditionType.BETWEEN) {
			int comma = value != null ? value.indexOf(',') : -1;
			if (comma == -1) throw new IllegalArgumentException("Value from,to is required for " + field);
			Object from = required(field, convert(fieldInfo, value.substring(0, comma)));
			Object to = required(field, convert(fieldInfo, value.substring(comma + 1)));
			return new Object[] { ql + " between ?" + index + " and ?" + (index + 1), from, to };
		}
		Object param = value != null ? convert(fieldInfo, value) : null;
		switch (condition) {
		case EQUAL:
			return param == null ? new Object[] { ql + " is null", null, null } : new Object[] { ql + " = ?" + index, param, null };
		case NOT_EQUAL:
			return param == null ? new Object[] { ql + " is not null", null, null } : new Object[] { ql + " <> ?" + index, param, null };
		case GREATER:
			return new Object[] { ql + " > ?" + index, required(field, param), null };
		case GREATER_EQUAL:
			return new Object[] { ql + " >= ?" + index, required(field, param), null };
		case LESS:
			return new Object[] { ql + " < ?" + index, required(field, param), null };
		case LESS_EQUAL:
			return new Object[] { ql + " <= ?" + index, required(field, param), null };
		default:
			throw new IllegalArgumentException("Unsupported condition: " + condition);
		}
	}

	private static Object required(String field, Object param) {
		if (param == null) throw new IllegalArgumentException("Value is required for " + field);
		return param;
	}

	private static Object convert(FieldInfo fieldInfo, String value) {
		Object param;
		try {
			param = fieldInfo.convert(value);
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid value for " + fieldInfo.getName() + ": " + value, e);
		}
		// only blank text may stand for null; a relation or collection has no value of its own
		if (param == null && !value.trim().isEmpty()) {
			throw new IllegalArgumentException("Invalid value for " + fieldInfo.getName() + ": " + value);
		}
		return param;
	}

	/**
	 * The FieldInfo of a field or dotted path, each step through the EntityInfo of the field's type
	 * (the element type for a collection); an unknown name throws IllegalArgumentException.
	 */
	public static FieldInfo fieldInfo(EntityInfo entityInfo, String field) {
		String[] names = field.split("\\.");
		FieldInfo fieldInfo = null;
		for (int i = 0; i < names.length; i++) {
			fieldInfo = entityInfo != null ? entityInfo.getFieldInfo(names[i]) : null;
			if (fieldInfo == null) throw new IllegalArgumentException("Unknown field: " + field);
			if (i < names.length - 1) {
				entityInfo = entityInfo.getTrxManagerInfo().getEntityInfo(targetType(fieldInfo));
			}
		}
		return fieldInfo;
	}

	/**
	 * The type a field leads to: the element type for a collection, else the declared type.
	 */
	public static Class<?> targetType(FieldInfo fieldInfo) {
		if (Collection.class.isAssignableFrom(fieldInfo.getType())) {
			Type type = fieldInfo.getField().getGenericType();
			if (type instanceof ParameterizedType) {
				Type[] args = ((ParameterizedType) type).getActualTypeArguments();
				if (args.length == 1 && args[0] instanceof Class) return (Class<?>) args[0];
			}
		}
		return fieldInfo.getType();
	}

	public static void loadLazy(Object object, EntityInfo entityInfo, String... fields) {
		loadLazy(object, entityInfo, Arrays.asList(fields), null);
	}

	/**
	 * Initialises the lazy fields named in loads (dotted paths go through relations) of every entity
	 * in object: a Page's data, a collection, a map's values or one entity. With a field selection
	 * the rows are not entities and nothing is loaded; unknown field names are skipped.
	 */
	public static void loadLazy(Object object, EntityInfo entityInfo, List<String> loads, List<String> fields) {
		if (object == null || entityInfo == null || loads == null || loads.isEmpty()) return;
		if (fields != null && !fields.isEmpty()) return;
		for (String load : loads) {
			if (load != null && !load.isEmpty()) {
				loadPath(object, entityInfo, load.split("\\."), 0);
			}
		}
	}

	private static void loadPath(Object object, EntityInfo entityInfo, String[] path, int index) {
		if (object == null) return;
		if (object instanceof Page) {
			loadPath(((Page<?>) object).getData(), entityInfo, path, index);
			return;
		}
		if (object instanceof Map) {
			loadPath(((Map<?, ?>) object).values(), entityInfo, path, index);
			return;
		}
		if (object instanceof Collection) {
			for (Object item : (Collection<?>) object) {
				loadPath(item, entityInfo, path, index);
			}
			return;
		}
		if (!entityInfo.getEntityClass().isInstance(object)) return;
		FieldInfo fieldInfo = entityInfo.getFieldInfo(path[index]);
		if (fieldInfo == null) return;
		Object value = fieldInfo.getValue(object);
		if (value == null) return;
		Hibernate.initialize(value);
		if (index + 1 < path.length) {
			EntityInfo related = entityInfo.getTrxManagerInfo().getEntityInfo(targetType(fieldInfo));
			if (related != null) {
				loadPath(value instanceof Collection ? value : Hibernate.unproxy(value), related, path, index + 1);
			}
		}
	}
}
