/*
 * Serves admin requests over the entities of every transaction manager held by an
 * EntityTrxManager. initialize must run first: it indexes each manager by name and each entity
 * that has an admin name under its manager, then loads grids from a resource pattern, and the
 * guarded getters throw until then. execute opens a transaction on the entity's manager and routes
 * the action to list, single, create, update, delete or map, which build HQL through AdminHelper
 * and work on the Hibernate session. info turns the indexed metadata into AdminEntity
 * descriptions.
 */
package id.meteor.springboot.admin;

import id.meteor.springboot.admin.converter.CollectionConverter;
import id.meteor.springboot.entity.EntityAnnotationIntrospector;
import id.meteor.springboot.entity.EntityHelper;
import id.meteor.springboot.entity.EntitySessionCallable;
import id.meteor.springboot.entity.EntitySoftDelete;
import id.meteor.springboot.entity.EntityTrxManager;
import id.meteor.springboot.info.EntityInfo;
import id.meteor.springboot.info.FieldInfo;
import id.meteor.springboot.info.IdInfo;
import id.meteor.springboot.info.TrxManagerInfo;
import id.meteor.springboot.mapper.DataMapper;
import id.meteor.springboot.mapper.DataMapperImpl;
import id.meteor.springboot.object.AdminRequest;
import id.meteor.springboot.object.Grid;
import id.meteor.springboot.object.Page;
import id.meteor.springboot.object.WhereFilter;
import id.meteor.springboot.type.ConditionType;
import id.meteor.springboot.type.IdType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class AdminHandlerImpl
implements AdminHandler, InitializingBean
{

	/**
	 * Managers keyed by name; filled only by initialize.
	 */
	private final Map<String, TrxManagerInfo> mapAdminTrxManagers = new HashMap<>();
	/**
	 * Per manager name, the entities that have an admin name, keyed by that admin name.
	 */
	private final Map<String, Map<String, EntityInfo>> mapAdminEntities = new HashMap<>();
	/**
	 * The TreeMap keeps grid names sorted for gridNames.
	 */
	private final Map<String, Grid> mapGrids = new TreeMap<>();
	
	/**
	 * Set by initialize and checked by initialized() in the guarded methods.
	 */
	private boolean initialized = false;
	private DataMapper dataMapper;
	private EntityTrxManager entityTrxManager;
	private TrxManagerInfo defaultTrxManagerInfo;
	/**
	 * Resource pattern resolved with PathMatchingResourcePatternResolver; null skips grid loading.
	 */
	private String gridResourcesLocation;
	
	
	public void setDataMapper(DataMapper dataMapper) {
		this.dataMapper = dataMapper;
	}
	public void setEntityTrxManager(EntityTrxManager entityTrxManager) {
		this.entityTrxManager = entityTrxManager;
	}
	public void setGridResourcesLocation(String gridResourcesLocation) {
		this.gridResourcesLocation = gridResourcesLocation;
	}
	
	/**
	 * Requires entityTrxManager and, when no DataMapper was set, builds a DataMapperImpl with an
	 * EntityAnnotationIntrospector.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		if(entityTrxManager == null) {
			throw new Exception("entityTrxManager is required");
		}
		if(dataMapper == null) {
			DataMapperImpl impl = new DataMapperImpl();
			impl.setIntrospector(new EntityAnnotationIntrospector());
			dataMapper = impl;
		}
	}
	
	/**
	 * Builds the lookup maps. It calls afterPropertiesSet itself, so it also works on an instance
	 * not managed by Spring, and it clears every map first so a repeat call rebuilds them from
	 * scratch.
	 */
	public void initialize() throws Exception {
		afterPropertiesSet();
		mapAdminTrxManagers.clear();
		mapAdminEntities.clear();
		mapGrids.clear();
		for(TrxManagerInfo trxManagerInfo : entityTrxManager.getTrxManagerInfos()) {
			Map<String, EntityInfo> entities = new HashMap<>();
			for(Class<?> entityClass : trxManagerInfo.getEntityClasses()) {
				EntityInfo entityInfo = trxManagerInfo.getEntityInfo(entityClass);
				// Entities without an admin name are never exposed.
				if(entityInfo.getAdminName() == null) continue;
				// Admin names must be unique within one manager; the same name under two managers
				// is allowed because each manager gets its own map.
				if(entities.containsKey(entityInfo.getAdminName())) {
					throw new Exception("Duplicate Admin name: " + entityInfo.getAdminName());
				}
				entities.put(entityInfo.getAdminName(), entityInfo);
			}
			mapAdminEntities.put(trxManagerInfo.getName(), entities);
			mapAdminTrxManagers.put(trxManagerInfo.getName(), trxManagerInfo);
		}
		defaultTrxManagerInfo = entityTrxManager.getDefaultTrxManagerInfo();
		// Set before grids load, so the guarded getters already work when getGridAndValidate
		// receives this handler.
		initialized = true;
		if(gridResourcesLocation != null) {
			PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
			Resource[] resources = resolver.getResources(gridResourcesLocation);
			for(Resource resource : resources) {
				Grid grid = AdminHelper.getGridAndValidate(this, dataMapper, resource);
				// Grid names must be unique across every matched resource.
				if(mapGrids.containsKey(grid.getName())) {
					throw new Exception("Duplicate grid for name: " + grid.getName());
				}
				mapGrids.put(grid.getName(), grid);
			}
		}
	}
	
	/**
	 * Guard called at the top of the lookup methods; it throws a RuntimeException until initialize
	 * has finished indexing the managers.
	 */
	private void initialized() {
		if(!initialized) {
			throw new RuntimeException(AdminHandlerImpl.class.getName() + " not initialized, call initialize() before using it");
		}
	}
	
	@Override
	public TrxManagerInfo getDefaultTrxManagerInfo() {
		initialized();
		return defaultTrxManagerInfo;
	}
	@Override
	public TrxManagerInfo getTrxManagerInfo(String name) {
		initialized();
		// Null when no manager has that name.
		return mapAdminTrxManagers.get(name);
	}
	@Override
	public Set<String> trxManagerInfoNames() {
		initialized();
		// A live view of the map's keys, in HashMap order.
		return mapAdminTrxManagers.keySet();
	}
	@Override
	public EntityInfo getEntityInfo(TrxManagerInfo trxManagerInfo, String adminName) {
		initialized();
		// Looks up by the manager's name, not the instance; an unknown manager or admin name gives
		// null.
		Map<String, EntityInfo> entities = mapAdminEntities.get(trxManagerInfo.getName());
		if(entities == null) return null;
		return entities.get(adminName);
	}
	@Override
	public Set<String> entityInfoAdminNames(TrxManagerInfo trxManagerInfo) {
		initialized();
		Map<String, EntityInfo> entities = mapAdminEntities.get(trxManagerInfo.getName());
		// Null, not an empty set, for a manager that was not indexed.
		if(entities == null) return null;
		return entities.keySet();
	}
	@Override
	public DataMapper getDataMapper() {
		initialized();
		return dataMapper;
	}
	/**
	 * Not guarded: before initialize the map is empty, so this returns null.
	 */
	@Override
	public Grid getGrid(String name) {
		return mapGrids.get(name);
	}
	
	@Override
	public Set<String> gridNames() {
		return mapGrids.keySet();
	}

	/**
	 * Runs the action in a transaction on the entity's own manager; each callback does the work
	 * and then applies EntityHelper.loadLazy with the request's loads and field before returning.
	 */
	@Override
	public <T> T execute(AdminAction action, final EntityInfo entityInfo, final AdminRequest adminRequest) throws Exception {
		initialized();
		TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
		T result;
		switch (action) {
		case create:
			result = trxManagerInfo.transaction(new EntitySessionCallable<T>() {
				@SuppressWarnings("unchecked")
				@Override
				public T call(Session session) throws Exception {
					T result = (T) AdminHandlerImpl.this.create(session, entityInfo, adminRequest);
					// For the write actions (create, update, delete), TrxManagerInfo.commit runs
					// on the session before loadLazy; the read actions skip it.
					TrxManagerInfo.commit(session);
					EntityHelper.loadLazy(result, entityInfo, adminRequest.getLoads(), adminRequest.getField());
					return result;
				}
			});
			break;
		case list:
			result = trxManagerInfo.transaction(new EntitySessionCallable<T>() {
				@SuppressWarnings("unchecked")
				@Override
				public T call(Session session) throws Exception {
					T result = (T) AdminHandlerImpl.this.list(session, entityInfo, adminRequest);
					EntityHelper.loadLazy(result, entityInfo, adminRequest.getLoads(), adminRequest.getField());
					return result;
				}
			});
			break;
		case update:
			result = trxManagerInfo.transaction(new EntitySessionCallable<T>() {
				@SuppressWarnings("unchecked")
				@Override
				public T call(Session session) throws Exception {
					T result = (T) AdminHandlerImpl.this.update(session, entityInfo, adminRequest);
					TrxManagerInfo.commit(session);
					EntityHelper.loadLazy(result, entityInfo, adminRequest.getLoads(), adminRequest.getField());
					return result;
				}
			});
			break;
		case delete:
			result = trxManagerInfo.transaction(new EntitySessionCallable<T>() {
				@SuppressWarnings("unchecked")
				@Override
				public T call(Session session) throws Exception {
					T result = (T) AdminHandlerImpl.this.delete(session, entityInfo, adminRequest);
					TrxManagerInfo.commit(session);
					EntityHelper.loadLazy(result, entityInfo, adminRequest.getLoads(), adminRequest.getField());
					return result;
				}
			});
			break;
		case unique:
			result = trxManagerInfo.transaction(new EntitySessionCallable<T>() {
				@SuppressWarnings("unchecked")
				@Override
				public T call(Session session) throws Exception {
					// unique and single share single(); the flag makes unique throw when more than
					// one row matches.
					T result = (T) AdminHandlerImpl.this.single(session, entityInfo, adminRequest, true);
					EntityHelper.loadLazy(result, entityInfo, adminRequest.getLoads(), adminRequest.getField());
					return result;
				}
			});
			break;
		case single:
			result = trxManagerInfo.transaction(new EntitySessionCallable<T>() {
				@SuppressWarnings("unchecked")
				@Override
				public T call(Session session) throws Exception {
					T result = (T) AdminHandlerImpl.this.single(session, entityInfo, adminRequest, false);
					EntityHelper.loadLazy(result, entityInfo, adminRequest.getLoads(), adminRequest.getField());
					return result;
				}
			});
			break;
		case map:
			// map alone uses the transaction overload that takes a leading true.
			result = trxManagerInfo.transaction(true, new EntitySessionCallable<T>() {
				@SuppressWarnings("unchecked")
				@Override
				public T call(Session session) throws Exception {
					T result = (T) AdminHandlerImpl.this.map(session, entityInfo, adminRequest);
					EntityHelper.loadLazy(result, entityInfo, adminRequest.getLoads(), adminRequest.getField());
					return result;
				}
			});
			break;
		default:
			throw new UnsupportedOperationException("Unsupported action: " + action);
		}
		return result;
	}

	/**
	 * Builds and runs an HQL select from the Builder's where clause, joins, field list and
	 * ordering. With a Page it may count first, then pages by index and size and returns the Page
	 * holding the rows; without one it returns the plain row list.
	 */
	@SuppressWarnings("unchecked")
	public <T> T list(Session session, EntityInfo entityInfo, AdminRequest adminRequest) {
		AdminHelper.Builder builder = AdminHelper.builder(entityInfo, adminRequest, true);
		
		String hql = "";
		EntityHelper.Where where = builder.where;
		// With class Order and alias o this starts as "from Order o".
		hql += "from " + entityInfo.getEntityClass().getSimpleName() + " " + where.alias;
		if(where.joins != null) {
			for(String[] ajoin : where.joins.values()) {
				// Element 1 is the joined path and element 0 its alias, added in the map's
				// iteration order.
				hql += " join "+ ajoin[1] + " " + ajoin[0]; 
			}
		}
		if(!where.query.isEmpty()) {
			hql += " " + where.query;
		}
		Integer start = adminRequest.getStart();
		Integer limit = adminRequest.getLimit();
		// A null, zero or negative limit falls back to Page.DEFAULT_PAGE_SIZE.
		limit = (limit == null || limit <= 0) ? Page.DEFAULT_PAGE_SIZE : limit;
		Page<?> page = adminRequest.getPage();
		
		boolean isAll = false;
		if(page != null) {
			isAll = Boolean.TRUE.equals(page.getAll());
			
			if(!isAll && Boolean.TRUE.equals(page.getCount())) {
				// The count reuses the from, join and where text before any select or order by is
				// added, e.g. "select count(o) from Order o ...".
				Query query = session.createQuery("select count(" + where.alias+") " + hql);
				if(where.parameters != null) {
					for(int i=0; i<where.parameters.size(); i++) {
						// Positions start at 1, so the first where parameter binds to position 1.
						query.setParameter(i + 1, where.parameters.get(i));
					}
				}
				Long records = (Long)query.getSingleResult();
				page.setRecords(records);
				// With zero matches the Page returns with records set to 0, and no data query
				// runs.
				if(records == 0) return (T)page;
			}
			
			// Page overrides start and limit, with a 1-based index: index 3 and size 20 give start
			// 40 and limit 20.
			start = (page.getIndex() - 1) * (page.getSize());
			limit = page.getSize();
		}
		
		// When fieldQL is set, it replaces the plain entity alias in the select clause.
		if(!builder.fieldQL.isEmpty()) {
			hql = "select " + builder.fieldQL + " " + hql;
		} else {
			hql = "select " + where.alias + " " + hql;
		}
		if(!builder.orderQL.isEmpty()) {
			hql += " order by " + builder.orderQL;
		}
		
		Query query = session.createQuery(hql);
		if(where.parameters != null) {
			for(int i=0; i<where.parameters.size(); i++) {
				query.setParameter(i + 1, where.parameters.get(i));
			}
		}
		
		if(!isAll) {
			// start applies only when it is non-negative, while maxResults always caps a query
			// that is not "all".
			if(start != null && start >= 0) {
				query.setFirstResult(start);
			}
			query.setMaxResults(limit);
		} else {
			// With all set, every paging field is cleared and no row cap applies; page is non-null
			// here because isAll can only become true when a page exists.
			page.setIndex(null);
			page.setSize(null);
			page.setRecords(null);
			page.setTotal(null);
			page.setCount(null);
			page.setAll(isAll);
		}
		List<?> data = query.getResultList();
		
		// Returns the Page carrying the rows when one was given, otherwise the raw list.
		if(page != null) {
			page.setData(data);
			return (T)page;
		}
		return (T) data;
	}
	
	/**
	 * Finds one entity by id or, without an id, by the request's filters. A composite id must be a
	 * Map from id field name to value, which becomes AND EQUAL filters; any other id goes to
	 * session.find. Queries fetch at most two rows, so unique can throw when more than one
	 * matches, while single returns the first.
	 */
	@SuppressWarnings("unchecked")
	public <T> T single(Session session, EntityInfo entityInfo, AdminRequest adminRequest, boolean unique)
	throws Exception
	{
		T result = null;
		Object id = adminRequest.getId();
		if(id != null) {
			IdInfo idInfo = entityInfo.getIdInfo();
			if(IdType.composite.equals(idInfo.getIdType())) {
				AdminRequest compositeAdminRequest = new AdminRequest();
				compositeAdminRequest.setType(adminRequest.getType());
				List<WhereFilter> filter = new ArrayList<>();
				Map<?,?> mapId = (Map<?,?>)id;
				for(String compIdName : idInfo.getFields()) {
					Object compIdValue = mapId.get(compIdName);
					// Values are compared as strings; a missing component becomes a null filter
					// value.
					filter.add(WhereFilter.AND(compIdName, ConditionType.EQUAL, compIdValue != null ? compIdValue + "" : null));
				}
				compositeAdminRequest.setFilter(filter);
				// Two rows are enough to tell one match from many.
				compositeAdminRequest.setLimit(2);
				List<?> data = (List<?>) list(session, entityInfo, compositeAdminRequest);
				if(data == null || data.isEmpty()) return null;
				if(unique && data.size() > 1) {
					throw new Exception("Multiple data result");
				}
				result = (T) data.get(0);
			} else {
				result = (T) session.find(entityInfo.getEntityClass(), id);
				// A found EntitySoftDelete whose isDeleted equals FLAG_DELETE_YES counts as not
				// found.
				if(result != null && EntitySoftDelete.class.isAssignableFrom(result.getClass())) {
					if(EntitySoftDelete.FLAG_DELETE_YES.equals(((EntitySoftDelete)result).getIsDeleted())) {
						result = null;
					}
				}
			}
		} else {
			// This mutates the caller's request: paging is dropped so list returns a plain list,
			// capped at two rows.
			adminRequest.setPage(null);
			adminRequest.setStart(null);
			adminRequest.setLimit(2);
			List<?> data = (List<?>) list(session, entityInfo, adminRequest);
			if(data == null || data.isEmpty()) return null;
			if(unique && data.size() > 1) {
				throw new Exception("Multiple data result");
			}
			result = (T) data.get(0);
		}
		return result;
	}

	/**
	 * Builds a new entity from the request's value map and saves it in the session, after first
	 * placing the id under its field name in that map according to the id type.
	 */
	@SuppressWarnings("unchecked")
	public <T> T create(Session session, EntityInfo entityInfo, AdminRequest adminRequest) throws Exception {
		
		IdInfo idInfo = entityInfo.getIdInfo();
		Map<String, Object> value = adminRequest.getValue();
		
		Object idValue = null;
		switch (idInfo.getIdType()) {
		case standard:
			String idField = idInfo.getFields().iterator().next(); 
			FieldInfo idFieldInfo = entityInfo.getFieldInfo(idField);
			// A request id takes precedence, and the put below then overwrites the map's own id
			// entry.
			idValue = adminRequest.getId();
			if(idValue == null) {
				idValue = value.remove(idField);
				// With no id anywhere, it stays null for the entity's generator.
				if(idValue != null) {
					// The raw value is turned into a string before FieldInfo.convert, e.g. 42
					// becomes "42" first.
					idValue = idFieldInfo.convert(idValue + "");
				}
			}
			value.put(idField, idValue);
			break;
		case embedded:
			idField = idInfo.getFields().iterator().next();
			idValue = adminRequest.getId();
			if(idValue == null) {
				idValue = value.remove(idField);
				if(idValue != null) {
					// An embedded id arrives as a nested value and is mapped into the embedded id
					// class by the DataMapper.
					idValue = dataMapper.convert(idValue, idInfo.getEmbeddedIdInfo().getEntityClass());
				}
			}
			value.put(idField, idValue);
			break;
		case composite:
			// Composite ids ignore the request id and convert each part from the value map; absent
			// parts stay null.
			for(String field : idInfo.getFields()) {
				idField = field;
				idValue = value.remove(idField);
				if(idValue != null) {
					idValue = entityInfo.getFieldInfo(idField).convert(idValue + "");
				}
				value.put(idField, idValue);
			}
			break;
		}
		
		// The value map was mutated above, and the entity is built from it only after the id
		// entries are settled.
		T entity = (T) AdminHelper.mapToObject(dataMapper, value, entityInfo.getEntityClass());
		session.save(entity);
		return entity;
	}

	/**
	 * Loads the one matching entity through single with unique set, so more than one match throws,
	 * then applies the value map onto it via AdminHelper.invokeObject and passes it to
	 * session.update. Without an id, single rewrites the request's paging and limit.
	 */
	@SuppressWarnings("unchecked")
	public <T> T update(Session session, EntityInfo entityInfo, AdminRequest adminRequest) throws Exception {
		T entity = (T) single(session, entityInfo, adminRequest, true);
		if(entity == null) {
			throw new Exception("Entity is not found");
		}
		entity = (T) AdminHelper.invokeObject(dataMapper, entityInfo, entity, adminRequest.getValue());
		session.update(entity);
		return entity;
	}
	
	/**
	 * Requires an id, then loads through single with unique set. A missing or soft-deleted row
	 * returns null and nothing is deleted; otherwise the loaded entity is deleted and returned.
	 */
	@SuppressWarnings("unchecked")
	public <T> T delete(Session session, EntityInfo entityInfo, AdminRequest adminRequest) throws Exception {
		Object id = adminRequest.getId();
		if(id == null) {
			throw new Exception("id is required");
		}
		T entity = (T) single(session, entityInfo, adminRequest, true);
		if(entity != null) {
			session.delete(entity);
		}
		return entity;
	}
	
	/**
	 * Lists the matching rows without paging and indexes them, in list order, by the
	 * comma-separated mapkey fields; two rows that produce the same key throw.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T> T map(Session session, EntityInfo entityInfo, AdminRequest adminRequest) throws Exception {
		String mapkey = adminRequest.getMapkey();
		if(mapkey == null) {
			throw new Exception("mapkey is required");
		}
		List<String> listkey = new ArrayList<>();
		// Blank parts are dropped, so " code, ,type" gives [code, type]; if nothing is left, it
		// throws.
		String[] split = mapkey.split(",");
		for(String key : split) {
			key = key.trim();
			if(key.isEmpty()) continue;
			listkey.add(key);
		}
		if(listkey.isEmpty()) {
			throw new Exception("mapkey is empty");
		}
		// Without a page, list returns a plain list that is still capped at the request's limit or
		// at Page.DEFAULT_PAGE_SIZE.
		adminRequest.setPage(null);
		List<?> data = (List<?>) list(session, entityInfo, adminRequest);
		Map<Object, Object> result = new LinkedHashMap<>();
		if(data != null) {
			IdInfo idInfo = entityInfo.getIdInfo();
			for(Object object : data) {
				Object key;
				if(listkey.size() == 1) {
					// A lone key naming the embedded id field is flattened over the embedded id's
					// fields, e.g. "a:1~b:2".
					if(IdType.embedded.equals(idInfo.getIdType()) && listkey.get(0).equals(idInfo.getFields().iterator().next())) {
						String skey = "";
						Object okey = entityInfo.getFieldInfo(listkey.get(0)).getValue(object);
						EntityInfo embeddedIdInfo = idInfo.getEmbeddedIdInfo();
						for(String fieldName : embeddedIdInfo.getFieldInfoNames()) {
							skey += "~" + fieldName + ':' + embeddedIdInfo.getFieldInfo(fieldName).getValue(okey);
						}
						// Strips the separator in front of the first pair.
						skey = skey.substring("~".length());
						key = skey;
					} else {
						// Otherwise the key is the field's raw value, keeping its type.
						key = entityInfo.getFieldInfo(listkey.get(0)).getValue(object);
					}
				} else {
					String skey = "";
					// Several keys are joined as name:value pairs separated by ~, e.g. mapkey
					// "code,type" gives "code:A~type:B".
					for(String fieldName : listkey) {
						skey += "~" + fieldName + ':' + entityInfo.getFieldInfo(fieldName).getValue(object);
					}
					skey = skey.substring("~".length());
					key = skey;
				}
				
				// Duplicate keys throw rather than overwrite.
				if(result.containsKey(key)) {
					throw new Exception("Duplicate key");
				}
				result.put(key, object);
			}
		}
		return (T) result;
	}
	
	
	/**
	 * Describes admin entities as a map from manager name to AdminEntity list. Null arguments
	 * count as empty. If both are empty, every manager is listed; an entity name alone uses the
	 * default manager; a manager name lists that manager's entities, or only the named one.
	 * Entries whose isEntity is false are skipped.
	 */
	@Override
	public Map<String, List<AdminEntity>> info(String manager, String entity) {
		manager = manager != null ? manager : "";
		entity = entity != null ? entity : "";
		if(!entity.isEmpty() && manager.isEmpty()) {
			// E.g. info(null, "user") looks up user under the default manager.
			manager = defaultTrxManagerInfo.getName();
		}
		Map<String, List<AdminEntity>> result = new LinkedHashMap<>();
		Set<String> managerNames = this.trxManagerInfoNames();
		if(manager.isEmpty() && entity.isEmpty()) {
			for(String managerName : managerNames) {
				TrxManagerInfo trxManagerInfo = this.getTrxManagerInfo(managerName);
				Set<String> adminNames = this.entityInfoAdminNames(trxManagerInfo);
				List<AdminEntity> adminEntities = new ArrayList<>();
				for(String adminName : adminNames) {
					EntityInfo entityInfo = this.getEntityInfo(trxManagerInfo, adminName);
					if(!entityInfo.isEntity()) continue;
					AdminEntity adminEntity = adminEntity(trxManagerInfo, entityInfo);
					adminEntities.add(adminEntity);
				}
				result.put(managerName, adminEntities);
			}
			
		} else {
			TrxManagerInfo trxManagerInfo = this.getTrxManagerInfo(manager);
			if(trxManagerInfo == null) {
				// An unknown manager name throws, while an unknown entity name just yields an
				// empty list.
				throw new RuntimeException("manager is not found");
			}
			List<AdminEntity> adminEntities = new ArrayList<>();
			if(!entity.isEmpty()) {
				EntityInfo entityInfo = this.getEntityInfo(trxManagerInfo, entity);
				if(entityInfo != null && entityInfo.isEntity()) {
					AdminEntity adminEntity = adminEntity(trxManagerInfo, entityInfo);
					adminEntities.add(adminEntity);
				}
			} else {
				Set<String> adminNames = this.entityInfoAdminNames(trxManagerInfo);
				for(String adminName : adminNames) {
					EntityInfo entityInfo = this.getEntityInfo(trxManagerInfo, adminName);
					if(!entityInfo.isEntity()) continue;
					AdminEntity adminEntity = adminEntity(trxManagerInfo, entityInfo);
					adminEntities.add(adminEntity);
				}
			}
			result.put(trxManagerInfo.getName(), adminEntities);
		}
		return result;
	}

	/**
	 * Copies an entity's admin name, field descriptions and id layout into an AdminEntity; an
	 * embedded id gets a nested AdminEntity with only its fields set.
	 */
	private AdminEntity adminEntity(TrxManagerInfo trxManagerInfo, EntityInfo entityInfo) {
		AdminEntity adminEntityDto = new AdminEntity();
		adminEntityDto.setEntity(entityInfo.getAdminName());
		adminEntityDto.setFields(adminEntityFields(trxManagerInfo, entityInfo));
		IdInfo idInfo = entityInfo.getIdInfo();
		if(idInfo != null) {
			AdminId adminIdDto = new AdminId();
			adminIdDto.setFields(idInfo.getFields());
			adminIdDto.setIdType(idInfo.getIdType());
			EntityInfo embeddedIdInfo = idInfo.getEmbeddedIdInfo();
			if(embeddedIdInfo != null) {
				AdminEntity embeddedAdminEntity = new AdminEntity();
				embeddedAdminEntity.setFields(adminEntityFields(trxManagerInfo, embeddedIdInfo));
				adminIdDto.setEmbeddedId(embeddedAdminEntity);
			}
			adminEntityDto.setId(adminIdDto);
		}
		return adminEntityDto;
	}

	private List<AdminField> adminEntityFields(TrxManagerInfo trxManagerInfo, EntityInfo entityInfo) {
		List<AdminField> adminFields = new ArrayList<>();
		// Describes each field in getFieldInfoNames order.
		for(String fieldInfoName : entityInfo.getFieldInfoNames()) {
			FieldInfo fieldInfo = entityInfo.getFieldInfo(fieldInfoName);
			AdminField adminField = new AdminField();
			
			EntityInfo fieldEntityInfo = trxManagerInfo.getEntityInfo(fieldInfo.getType());
			// A field whose type is itself an admin entity of this manager carries that entity's
			// admin name and the lazy-object flag.
			if(fieldEntityInfo != null && fieldEntityInfo.getAdminName() != null) {
				adminField.setEntity(fieldEntityInfo.getAdminName());
				adminField.setLazyObject(fieldInfo.isLazyObject());
			}
			
			adminField.setFormat(fieldInfo.getFormat());
			if(fieldInfo.getConverter() != null) {
				// Only fields using a CollectionConverter report the lazy-collection flag.
				if(fieldInfo.getConverter() instanceof CollectionConverter) {
					adminField.setLazyCollection(fieldInfo.isLazyCollection());
				}
			}
			adminField.setName(fieldInfo.getName());
			// The type is reported by simple class name, e.g. String or Long.
			adminField.setType(fieldInfo.getType().getSimpleName());
			adminField.setColumnDefinition(fieldInfo.getColumnDefinition());
			adminField.setLength(fieldInfo.getLength());
			adminField.setNullable(fieldInfo.getNullable());
			adminField.setScale(fieldInfo.getScale());
			adminField.setPrecision(fieldInfo.getPrecision());
			
			adminFields.add(adminField);
		}
		return adminFields;
	}
}
