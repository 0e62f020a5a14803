/*
 * Id layout of an entity: its IdType, the names of its id fields and, for an embedded id, the
 * EntityInfo of the embedded id's class (set when the EntityInfos are prepared).
 */
package id.meteor.springboot.info;

import id.meteor.springboot.type.IdType;

import java.util.Collections;
import java.util.List;

public class IdInfo {
	private final IdType idType;
	private final List<String> fields;
	private EntityInfo embeddedIdInfo;

	IdInfo(IdType idType, List<String> fields) {
		this.idType = idType;
		this.fields = Collections.unmodifiableList(fields);
	}

	public IdType getIdType() {
		return idType;
	}

	public List<String> getFields() {
		return fields;
	}

	public EntityInfo getEmbeddedIdInfo() {
		return embeddedIdInfo;
	}

	void setEmbeddedIdInfo(EntityInfo embeddedIdInfo) {
		this.embeddedIdInfo = embeddedIdInfo;
	}
}
