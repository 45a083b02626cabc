package com.dratatec.topics.ui;

/**
 * Base of the friend-circle screen; the same as Base4Activity.
 */
public class Base6Activity extends Base4Activity {
}
