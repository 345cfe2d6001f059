/*
 * Generic one-method listener; ResultCallback narrows it to JSONObject results.
 */
package com.lt.plugin;

public interface Callback<T> {
    void callback(T t);
}
