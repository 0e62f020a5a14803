/*
 * Entity that is flagged as deleted instead of being removed; the delete listener sets the flag
 * and the insert listener reactivates a flagged row with the same key.
 */
package id.meteor.springboot.entity;

public interface EntitySoftDelete {

	Boolean FLAG_DELETE_YES = Boolean.TRUE;

	Boolean FLAG_DELETE_NO = Boolean.FALSE;

	Boolean getIsDeleted();

	void setIsDeleted(Boolean isDeleted);
}
