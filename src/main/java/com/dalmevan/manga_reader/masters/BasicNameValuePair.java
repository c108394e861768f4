/*
 * A mutable pair of strings whose key and value are public and start empty.
 */
package com.dalmevan.manga_reader.masters;

public class BasicNameValuePair {
    public String key = "";
    public String value = "";

    public BasicNameValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
