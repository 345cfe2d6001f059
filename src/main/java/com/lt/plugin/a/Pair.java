/*
 * Plain mutable holder pairing two strings as a key and its value.
 */
package com.lt.plugin.a;

public class Pair {
    public String key;
    public String value;
}
