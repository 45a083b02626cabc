package com.dratatec.topics.ui.iactivity;

/**
 * A screen registered with TaskService: refresh receives the task code and the server's answer.
 */
public interface LemontreeIActivity {
    void initView();

    void refresh(Object... param);
}
