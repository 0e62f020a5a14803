/*
 * Kinds of input control a grid column can use; constants only.
 */
package id.meteor.springboot.type;

public enum GridControlType {

    none, textfield, password, textarea, select, date, checkbox, grid, admin, upload
}
