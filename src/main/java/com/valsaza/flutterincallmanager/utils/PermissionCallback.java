/*
 * Single callback receiving an array of permission names and integer grant results.
 */
package com.valsaza.flutterincallmanager.utils;

public interface PermissionCallback {
    void invoke(String[] permissions, int[] grantResults);
}
