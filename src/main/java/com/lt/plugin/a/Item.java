/*
 * Plain mutable holder pairing a text label with an integer count.
 */
package com.lt.plugin.a;

public class Item {
    public String label;
    public int count;
}
