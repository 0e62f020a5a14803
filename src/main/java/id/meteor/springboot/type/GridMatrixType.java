/*
 * Enum with two constants, single and multiple; no behaviour.
 */
package id.meteor.springboot.type;

public enum GridMatrixType {

    single, multiple
}
