package id.meteor.springboot.type;

import java.io.Serializable;

/**
 * Comparison of a filter field with its value. EQUAL and NOT_EQUAL with a null value mean is null
 * and is not null; BETWEEN takes the value "from,to".
 */
public enum ConditionType implements Serializable {

    EQUAL,
    NOT_EQUAL,
    GREATER,
    GREATER_EQUAL,
    LESS,
    LESS_EQUAL,
    LIKE,
    BETWEEN;

}
