/*
 * Has no fields of its own and only marks a serializable settings type.
 */
package com.eltenix.push.logic;

import java.io.Serializable;

/**
 * Push settings kept under the storage name "PS".
 */
public class PushStorage implements Serializable {
    private static final long serialVersionUID = 1L;
}
