/*
 * Plain mutable holder of seven string fields describing one titled, linked entry.
 */
package com.lt.plugin.a;

public class UserInfo {
    public String title;
    public String url;
    public String summary;
    public String date;
    public String author;
    public String category;
    public String tag;
}
