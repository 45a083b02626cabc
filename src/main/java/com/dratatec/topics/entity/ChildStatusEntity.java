/*
 * Holds one child row of StatusExpandAdapter. completeTime carries a moment's JSON, which the
 * adapter parses with Gson every time the row is drawn.
 */
package com.dratatec.topics.entity;

/**
 * A child of the expandable moment list. completeTime holds the moment as JSON.
 */
public class ChildStatusEntity {
    private String completeTime;
    private boolean isfinished;

    public String getCompleteTime() {
        return completeTime;
    }

    public void setCompleteTime(String completeTime) {
        this.completeTime = completeTime;
    }

    public void setIsfinished(boolean isfinished) {
        this.isfinished = isfinished;
    }
}
