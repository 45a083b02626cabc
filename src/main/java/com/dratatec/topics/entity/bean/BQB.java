/*
 * Pairs an emoji's name with url, its image file, in plain setters and getters that do no checks
 * or conversion.
 */
package com.dratatec.topics.entity.bean;

/**
 * An emoji of the BQB XML: its name and its image file.
 */
public class BQB {
    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
