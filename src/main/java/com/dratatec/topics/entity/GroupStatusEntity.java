/*
 * Holds one group of StatusExpandAdapter. groupName is shown as the header and childList supplies
 * the rows. childList must be set before the adapter counts the children, as the adapter reads it
 * directly.
 */
package com.dratatec.topics.entity;

import java.util.List;

/**
 * A group of the expandable moment list: its name (a date) and its children.
 */
public class GroupStatusEntity {
    private String groupName;
    private List<ChildStatusEntity> childList;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public List<ChildStatusEntity> getChildList() {
        return childList;
    }

    public void setChildList(List<ChildStatusEntity> childList) {
        this.childList = childList;
    }
}
