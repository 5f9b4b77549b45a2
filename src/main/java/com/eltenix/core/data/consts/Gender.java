/*
 * Gender constants, with Unknown for a value that is neither of the other two.
 */
package com.eltenix.core.data.consts;

public enum Gender {
    Unknown, Male, Female
}
