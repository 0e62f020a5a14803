/*
 * Entity whose creator, last updater and their times are filled by the pre-insert and pre-update
 * listeners.
 */
package id.meteor.springboot.entity;

import java.util.Date;

public interface EntityAudit {

	String getCreatedBy();

	void setCreatedBy(String createdBy);

	String getUpdatedBy();

	void setUpdatedBy(String updatedBy);

	Date getCreatedOn();

	void setCreatedOn(Date createdOn);

	Date getUpdatedOn();

	void setUpdatedOn(Date updatedOn);
}
