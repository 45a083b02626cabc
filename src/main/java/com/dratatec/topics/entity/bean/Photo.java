/*
 * Bean holding one photo's p_name as a plain readable and writable string.
 */
package com.dratatec.topics.entity.bean;

/**
 * Photo对应的 javabean
 */
public class Photo {

    private String p_name;

    public String getP_name() {
        return p_name;
    }

    public void setP_name(String p_name) {
        this.p_name = p_name;
    }
}
