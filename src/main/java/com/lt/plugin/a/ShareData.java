/*
 * Groups a share payload into public mutable fields with no behaviour of its own. The nested
 * static classes each wrap one kind of item: raw image bytes, file metadata, a contact entry, or a
 * single string. The untyped payload field can carry any object alongside an optional Bitmap icon.
 */
package com.lt.plugin.a;

import android.graphics.Bitmap;

/**
 * Structured share payload
 */
public class ShareData {
    public String text;
    public String path;
    public boolean enabled;

    public static class ImageBytes {
        public byte[] data;
    }
    public static class FileSpec {
        public String name;
        public String mimeType;
        public String extension;
        public int size;
        public boolean compressed;
    }
    public static class Contact {
        public String id;
        public String label;
        public String hint;
        public String note;
    }
    public static class Token {
        public String token;
    }
    public static class CodeHolder {
        public String code;
    }
    public static class ValueHolder {
        public String value;
    }
    public Object payload;
    public Bitmap icon;
}
