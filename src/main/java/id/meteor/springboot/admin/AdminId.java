package id.meteor.springboot.admin;

import id.meteor.springboot.type.IdType;

import java.io.Serializable;
import java.util.List;

/**
 * Id layout of an admin entity as returned by AdminHandler.info: the id type, the id field names
 * and, for an embedded id, the fields of the embedded class.
 */
public class AdminId implements Serializable {

	private static final long serialVersionUID = 2916245084671530417L;

	private IdType idType;
	private List<String> fields;
	private AdminEntity embeddedId;
	
	public IdType getIdType() {
		return idType;
	}
	public void setIdType(IdType idType) {
		this.idType = idType;
	}
	public List<String> getFields() {
		return fields;
	}
	public void setFields(List<String> fields) {
		this.fields = fields;
	}
	public AdminEntity getEmbeddedId() {
		return embeddedId;
	}
	public void setEmbeddedId(AdminEntity embeddedId) {
		this.embeddedId = embeddedId;
	}
}
