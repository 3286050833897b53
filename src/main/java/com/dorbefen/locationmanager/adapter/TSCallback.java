/*
 * Result-or-error callback through which the library's tasks report back.
 */
package com.dorbefen.locationmanager.adapter;

public interface TSCallback {
    void success(Object result);
    void error(Object error);
}
