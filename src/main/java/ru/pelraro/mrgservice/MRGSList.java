/*
 * A serializable ArrayList of any values, used for lists nested in MRGSMap.
 */
package ru.pelraro.mrgservice;

import java.util.ArrayList;

public class MRGSList extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;
}
