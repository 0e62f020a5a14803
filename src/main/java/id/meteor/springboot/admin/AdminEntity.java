/*
 * Serializable description of one admin-exposed entity: its admin name, its id layout and its
 * field list, as filled in by the handler's info lookup.
 */
package id.meteor.springboot.admin;

import java.io.Serializable;
import java.util.List;

public class AdminEntity implements Serializable {

	private static final long serialVersionUID = 8530886139161523300L;

	private String entity; 
	private AdminId id;
	private List<AdminField> fields;
	
	public String getEntity() {
		return entity;
	}
	public void setEntity(String entity) {
		this.entity = entity;
	}
	public AdminId getId() {
		return id;
	}
	public void setId(AdminId id) {
		this.id = id;
	}
	public List<AdminField> getFields() {
		return fields;
	}
	public void setFields(List<AdminField> fields) {
		this.fields = fields;
	}
}
