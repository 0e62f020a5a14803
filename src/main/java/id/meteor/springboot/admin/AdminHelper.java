package id.meteor.springboot.admin;

import id.meteor.springboot.admin.converter.CollectionConverter;
import id.meteor.springboot.admin.converter.EntityConverter;
import id.meteor.springboot.entity.EntityHelper;
import id.meteor.springboot.entity.EntitySoftDelete;
import id.meteor.springboot.info.EntityInfo;
import id.meteor.springboot.info.FieldInfo;
import id.meteor.springboot.info.TrxManagerInfo;
import id.meteor.springboot.mapper.DataMapper;
import id.meteor.springboot.object.AdminRequest;
import id.meteor.springboot.object.Grid;
import id.meteor.springboot.object.WhereFilter;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.springframework.core.io.Resource;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Static helpers of AdminHandlerImpl: the HQL parts of a request, map to entity conversion, and
 * the loading of grid definitions. Field names of a request are checked against the entity
 * metadata before they go into HQL; values only ever go in as parameters.
 */
public class AdminHelper {

	private static final String ALIAS = "e";
	
	private AdminHelper() {
	}
	
	/**
	 * The where (alias, joins, query, parameters), the select list and the order list of a
	 * request; fieldQL and orderQL are "" when the request has none.
	 */
	public static class Builder {
		public final EntityHelper.Where where;
		public final String fieldQL;
		public final String orderQL;
		
		private Builder(EntityHelper.Where where, String fieldQL, String orderQL) {
			this.where = where;
			this.fieldQL = fieldQL;
			this.orderQL = orderQL;
		}
	}
	
	/**
	 * Dotted fields are joined through their relations, one join per path shared by filter, field
	 * and order; a component such as an embedded id is walked without a join. With excludeDeleted,
	 * rows of an EntitySoftDelete entity flagged deleted are left out.
	 */
	public static Builder builder(EntityInfo entityInfo, AdminRequest adminRequest, boolean excludeDeleted) {
		EntityHelper.Where where = new EntityHelper.Where(ALIAS);
		
		String query = "";
		if(adminRequest.getFilter() != null) {
			query = filter(entityInfo, where, adminRequest.getFilter());
		}
		if(excludeDeleted && EntitySoftDelete.class.isAssignableFrom(entityInfo.getEntityClass())) {
			where.parameters.add(EntitySoftDelete.FLAG_DELETE_YES);
			String deleted = "(" + ALIAS + ".isDeleted is null or " + ALIAS + ".isDeleted <> ?" + where.parameters.size() + ")";
			query = query.isEmpty() ? deleted : "(" + query + ") and " + deleted;
		}
		where.query = query.isEmpty() ? "" : "where " + query;
		
		String fieldQL = "";
		if(adminRequest.getField() != null) {
			for(String field : adminRequest.getField()) {
				if(field == null || field.trim().isEmpty()) continue;
				fieldQL += (fieldQL.isEmpty() ? "" : ", ") + path(entityInfo, where, field.trim());
			}
		}
		
		String orderQL = "";
		if(adminRequest.getOrder() != null) {
			for(String order : adminRequest.getOrder()) {
				order = order != null ? order.trim() : "";
				boolean desc = order.startsWith("-");
				if(desc) order = order.substring(1).trim();
				if(order.isEmpty()) continue;
				orderQL += (orderQL.isEmpty() ? "" : ", ") + path(entityInfo, where, order) + (desc ? " desc" : " asc");
			}
		}
		return new Builder(where, fieldQL, orderQL);
	}
	
	/**
	 * The conditions of one group, each joined to the one before by its logical; an empty nested
	 * group is skipped.
	 */
	private static String filter(EntityInfo entityInfo, EntityHelper.Where where, List<WhereFilter> filters) {
		String query = "";
		for(WhereFilter filter : filters) {
			String condition;
			if(filter.getFilter() != null && !filter.getFilter().isEmpty()) {
				condition = filter(entityInfo, where, filter.getFilter());
				if(condition.isEmpty()) continue;
				condition = "(" + condition + ")";
			} else {
				String field = filter.getField();
				if(field == null || field.trim().isEmpty()) {
					throw new IllegalArgumentException("Filter field is required");
				}
				field = field.trim();
				Object[] conditions = EntityHelper.condition(where.parameters.size() + 1, entityInfo, path(entityInfo, where, field),
						filter.getCondition(), filter.getLogical(), field, filter.getValue());
				if(conditions[1] != null) {
					where.parameters.add(conditions[1]);
					if(conditions[2] != null) {
						where.parameters.add(conditions[2]);
					}
				}
				// condition starts with " <logical> "; the logical is put back below unless first
				condition = ((String)conditions[0]).trim();
				condition = condition.substring(condition.indexOf(' ') + 1);
			}
			query += query.isEmpty() ? condition : " " + (filter.getLogical() != null ? filter.getLogical() : "and") + " " + condition;
		}
		return query;
	}
	
	/**
	 * The HQL path of a field or dotted field; each relation on the way is joined once (when where is
	 * given) and an unknown name throws.
	 */
	private static String path(EntityInfo entityInfo, EntityHelper.Where where, String field) {
		String[] names = field.split("\\.");
		String path = ALIAS;
		String relation = "";
		for(int i=0; i<names.length - 1; i++) {
			EntityInfo related = related(entityInfo, names[i], field);
			path += "." + names[i];
			relation += (relation.isEmpty() ? "" : ".") + names[i];
			if(where != null && related.isEntity()) {
				String[] join = where.joins.get(relation);
				if(join == null) {
					join = new String[] { ALIAS + (where.joins.size() + 1), path };
					where.joins.put(relation, join);
				}
				path = join[0];
			}
			entityInfo = related;
		}
		if(entityInfo.getFieldInfo(names[names.length - 1]) == null) {
			throw new IllegalArgumentException("Unknown field: " + field);
		}
		return path + "." + names[names.length - 1];
	}
	
	/**
	 * The EntityInfo of a relation or component field (the element type for a collection).
	 */
	private static EntityInfo related(EntityInfo entityInfo, String name, String field) {
		FieldInfo fieldInfo = entityInfo.getFieldInfo(name);
		EntityInfo related = null;
		if(fieldInfo != null) {
			related = entityInfo.getTrxManagerInfo().getEntityInfo(EntityHelper.targetType(fieldInfo));
		}
		if(related == null) {
			throw new IllegalArgumentException("Unknown field: " + field);
		}
		return related;
	}
	
	public static <T> T mapToObject(DataMapper dataMapper, Map<String, Object> map, Class<T> clazz) {
		return dataMapper.convert(map, clazz);
	}
	
	/**
	 * Sets each entry of the map that names a field of the entity, other than an id field. A text
	 * value goes through the field's converter (with its format); any other value, and text for a
	 * relation or collection, is converted by the mapper to the field's declared type.
	 */
	public static <T> T invokeObject(DataMapper dataMapper, EntityInfo entityInfo, T entity, Map<String, Object> map) throws Exception {
		if(map == null) return entity;
		ObjectMapper mapper = dataMapper.mapper(DataMapper.Format.JSON);
		List<String> idFields = entityInfo.getIdInfo() != null ? entityInfo.getIdInfo().getFields() : null;
		for(Map.Entry<String, Object> entry : map.entrySet()) {
			FieldInfo fieldInfo = entityInfo.getFieldInfo(entry.getKey());
			if(fieldInfo == null || (idFields != null && idFields.contains(entry.getKey()))) continue;
			Field field = fieldInfo.getField();
			Object value = entry.getValue();
			if(value instanceof String && fieldInfo.getConverter() != null
					&& !(fieldInfo.getConverter() instanceof EntityConverter) && !(fieldInfo.getConverter() instanceof CollectionConverter)) {
				value = fieldInfo.convert((String)value);
			} else if(value != null) {
				value = mapper.convertValue(value, mapper.getTypeFactory().constructType(field.getGenericType()));
			}
			field.setAccessible(true);
			field.set(entity, value);
		}
		return entity;
	}
	
	/**
	 * Reads a grid (XML when the file name ends in .xml, else JSON) and checks it against the
	 * handler: a name is required, the manager (none = the default) and admin entity must be known,
	 * and every column must name a field of the entity, dotted through relations if need be.
	 */
	public static Grid getGridAndValidate(AdminHandler adminHandler, DataMapper dataMapper, Resource resource) throws Exception {
		String filename = resource.getFilename();
		DataMapper.Format format = filename != null && filename.toLowerCase().endsWith(".xml") ? DataMapper.Format.XML : DataMapper.Format.JSON;
		Grid grid;
		try(InputStream stream = resource.getInputStream()) {
			grid = dataMapper.read(stream, Grid.class, format);
		}
		if(grid.getName() == null || grid.getName().trim().isEmpty()) {
			throw new Exception("Grid name is required: " + resource.getDescription());
		}
		TrxManagerInfo trxManagerInfo = grid.getManager() == null || grid.getManager().isEmpty()
				? adminHandler.getDefaultTrxManagerInfo() : adminHandler.getTrxManagerInfo(grid.getManager());
		if(trxManagerInfo == null) {
			throw new Exception("Grid " + grid.getName() + ": manager is not found: " + grid.getManager());
		}
		EntityInfo entityInfo = grid.getEntity() != null ? adminHandler.getEntityInfo(trxManagerInfo, grid.getEntity()) : null;
		if(entityInfo == null) {
			throw new Exception("Grid " + grid.getName() + ": entity is not found: " + grid.getEntity());
		}
		if(grid.getColumns() != null) {
			for(Grid.Column column : grid.getColumns()) {
				try {
					path(entityInfo, null, column.getField() != null ? column.getField() : "");
				} catch (IllegalArgumentException e) {
					throw new Exception("Grid " + grid.getName() + ": field is not found: " + column.getField());
				}
			}
		}
		return grid;
	}
}
