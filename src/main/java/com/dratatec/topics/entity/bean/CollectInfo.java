/*
 * Adds collect_id and collect_time to all of MomentInfo's fields. Both have getters only, with no
 * setters anywhere in the class.
 */
package com.dratatec.topics.entity.bean;

/**
 * A collected moment: the moment with its pictures, likes and comments, plus when the signed-in
 * user collected it.
 */
public class CollectInfo extends MomentInfo {
    private int collect_id;
    private String collect_time;

    public int getCollect_id() {
        return collect_id;
    }

    public String getCollect_time() {
        return collect_time;
    }
}
