/*
 * Names the seven operations that an admin handler's execute call dispatches on.
 */
package id.meteor.springboot.admin;

public enum AdminAction {
	unique,
	single,
	list,
	create,
	update,
	delete,
	map
}
