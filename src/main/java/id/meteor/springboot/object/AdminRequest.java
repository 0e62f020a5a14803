/*
 * What an admin call asks for: the entity type, its id (a Map by field name for a composite id),
 * values to write, filter, order ("-name" for descending), selected fields, lazy fields to load,
 * paging by start and limit or by page, and the comma separated key fields of a map result.
 */
package id.meteor.springboot.object;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class AdminRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	private Class<?> type;
	private Object id;
	private Map<String, Object> value;
	private List<WhereFilter> filter;
	private List<String> order;
	private List<String> field;
	private List<String> loads;
	private Integer start;
	private Integer limit;
	private Page<?> page;
	private String mapkey;

	public Class<?> getType() {
		return type;
	}
	public void setType(Class<?> type) {
		this.type = type;
	}
	public Object getId() {
		return id;
	}
	public void setId(Object id) {
		this.id = id;
	}
	public Map<String, Object> getValue() {
		return value;
	}
	public void setValue(Map<String, Object> value) {
		this.value = value;
	}
	public List<WhereFilter> getFilter() {
		return filter;
	}
	public void setFilter(List<WhereFilter> filter) {
		this.filter = filter;
	}
	public List<String> getOrder() {
		return order;
	}
	public void setOrder(List<String> order) {
		this.order = order;
	}
	public List<String> getField() {
		return field;
	}
	public void setField(List<String> field) {
		this.field = field;
	}
	public List<String> getLoads() {
		return loads;
	}
	public void setLoads(List<String> loads) {
		this.loads = loads;
	}
	public Integer getStart() {
		return start;
	}
	public void setStart(Integer start) {
		this.start = start;
	}
	public Integer getLimit() {
		return limit;
	}
	public void setLimit(Integer limit) {
		this.limit = limit;
	}
	public Page<?> getPage() {
		return page;
	}
	public void setPage(Page<?> page) {
		this.page = page;
	}
	public String getMapkey() {
		return mapkey;
	}
	public void setMapkey(String mapkey) {
		this.mapkey = mapkey;
	}
}
