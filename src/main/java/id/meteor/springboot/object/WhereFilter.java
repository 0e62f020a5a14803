/*
 * One condition of a request's filter, or a nested group of them when filter is set; the field may
 * be a dotted path through relations and the logical joins it to the conditions before it.
 */
package id.meteor.springboot.object;

import id.meteor.springboot.type.ConditionType;
import id.meteor.springboot.type.LogicalType;

import java.io.Serializable;
import java.util.List;

public class WhereFilter implements Serializable {
	private static final long serialVersionUID = 1L;

	private String field;
	private ConditionType condition;
	private LogicalType logical = LogicalType.and;
	private String value;
	private List<WhereFilter> filter;

	public WhereFilter() {
	}

	public WhereFilter(String field, ConditionType condition, LogicalType logical, String value) {
		this.field = field;
		this.condition = condition;
		this.logical = logical;
		this.value = value;
	}

	public static WhereFilter AND(String field, ConditionType condition, String value) {
		return new WhereFilter(field, condition, LogicalType.and, value);
	}

	public String getField() {
		return field;
	}
	public void setField(String field) {
		this.field = field;
	}
	public ConditionType getCondition() {
		return condition;
	}
	public void setCondition(ConditionType condition) {
		this.condition = condition;
	}
	public LogicalType getLogical() {
		return logical;
	}
	public void setLogical(LogicalType logical) {
		this.logical = logical;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public List<WhereFilter> getFilter() {
		return filter;
	}
	public void setFilter(List<WhereFilter> filter) {
		this.filter = filter;
	}
}
