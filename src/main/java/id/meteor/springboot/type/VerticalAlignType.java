/*
 * Vertical alignment values top, middle and bottom; no behaviour.
 */
package id.meteor.springboot.type;

import java.io.Serializable;

public enum VerticalAlignType implements Serializable {

    top, middle, bottom;
    
}
