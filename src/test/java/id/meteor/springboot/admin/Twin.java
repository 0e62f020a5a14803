/*
 * Its admin name "parent" duplicates the fixture's, for the duplicate-name test.
 */
package id.meteor.springboot.admin;

import id.meteor.springboot.annotation.Admin;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
@Admin(name = "parent")
public class Twin {
	@Id
	private Long id;
}
