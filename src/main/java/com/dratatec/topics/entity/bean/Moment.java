/*
 * Plain bean for one moment record: an id, a creation time kept as text, the text body and the
 * posting User.
 */
package com.dratatec.topics.entity.bean;

import com.google.gson.annotations.Expose;

/**
 * Moment的 javabean
 */
public class Moment {
    /**
     * Expose marks these fields for Gson, and they count only when Gson is built to exclude
     * unexposed fields.
     */
    @Expose
    private int m_id;

    @Expose
    private String m_create_time;
    @Expose
    private String m_txt;
    @Expose
    private User user;

    public int getM_id() {
        return m_id;
    }

    public void setM_id(int m_id) {
        this.m_id = m_id;
    }

    public String getM_create_time() {
        return m_create_time;
    }

    public void setM_create_time(String m_create_time) {
        this.m_create_time = m_create_time;
    }

    public String getM_txt() {
        return m_txt;
    }

    public void setM_txt(String m_txt) {
        this.m_txt = m_txt;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
