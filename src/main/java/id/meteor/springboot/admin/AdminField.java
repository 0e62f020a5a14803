/*
 * A serializable bean whose getters and setters store and return each value as given, with no
 * checks or defaults. Every property is a wrapper type (String, Boolean or Integer), so any of
 * them can stay null when it does not apply to a field, and a reader should treat null as "not
 * set".
 */
package id.meteor.springboot.admin;

import java.io.Serializable;

/**
 * Description of one field of an admin entity as returned by AdminHandler.info: name, simple type
 * name, the admin name of a related entity, lazy flags, format and column details.
 */
public class AdminField implements Serializable {

	/**
	 * Fixed explicitly, so a serialized copy still reads back as long as the value is unchanged;
	 * any other value makes existing copies fail to deserialize.
	 */
	private static final long serialVersionUID = 4378390178921062171L;

	private String name;
	private String type;
	private String entity;
	/**
	 * Boolean rather than boolean, so null (not set) can be told apart from false.
	 */
	private Boolean lazyObject;
	private Boolean lazyCollection;
	private String format;
	private String columnDefinition;
	/**
	 * Integer rather than int, so a field without a length stays null instead of reading as 0.
	 */
	private Integer length;
	private Boolean nullable;
	private Integer scale;
	private Integer precision;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getEntity() {
		return entity;
	}
	public void setEntity(String entity) {
		this.entity = entity;
	}
	public Boolean getLazyObject() {
		return lazyObject;
	}
	public void setLazyObject(Boolean lazyObject) {
		this.lazyObject = lazyObject;
	}
	public Boolean getLazyCollection() {
		return lazyCollection;
	}
	public void setLazyCollection(Boolean lazyCollection) {
		this.lazyCollection = lazyCollection;
	}
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}
	public String getColumnDefinition() {
		return columnDefinition;
	}
	public void setColumnDefinition(String columnDefinition) {
		this.columnDefinition = columnDefinition;
	}
	public Integer getLength() {
		return length;
	}
	public void setLength(Integer length) {
		this.length = length;
	}
	public Boolean getNullable() {
		return nullable;
	}
	public void setNullable(Boolean nullable) {
		this.nullable = nullable;
	}
	public Integer getScale() {
		return scale;
	}
	public void setScale(Integer scale) {
		this.scale = scale;
	}
	public Integer getPrecision() {
		return precision;
	}
	public void setPrecision(Integer precision) {
		this.precision = precision;
	}
}
