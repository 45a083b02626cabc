/*
 * Holds the app's custom JPush message permission name as a string constant.
 */
package com.dratatec.topics;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.dratatec.topics.permission.JPUSH_MESSAGE";
    }
}
