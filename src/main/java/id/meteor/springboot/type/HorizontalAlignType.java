/*
 * Horizontal alignment values left, center and right; no behaviour.
 */
package id.meteor.springboot.type;

import java.io.Serializable;

public enum HorizontalAlignType implements Serializable {

    left, center, right;
    
}
