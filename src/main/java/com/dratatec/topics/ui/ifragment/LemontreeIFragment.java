package com.dratatec.topics.ui.ifragment;

/**
 * A fragment registered with TaskService: refresh receives the task code and the server's answer.
 */
public interface LemontreeIFragment {
    void refresh(Object... param);
}
