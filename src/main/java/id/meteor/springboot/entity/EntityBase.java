/*
 * Marker for entity classes; relation fields are recognised by their type implementing it.
 */
package id.meteor.springboot.entity;

import java.io.Serializable;

public interface EntityBase extends Serializable {
}
