/*
 * Identifier kinds none, standard, composite and embedded; constants only.
 */
package id.meteor.springboot.type;

public enum IdType {

    none,
    standard,
    composite,
    embedded;

}
