// Stand-in for the IM SDK's bundled Gson: the builder, handing on to the real Gson.
package com.google.gson.jpush;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.GsonBuilder;

public final class g {

    private final GsonBuilder builder = new GsonBuilder();

    /** Only fields marked with annotations.a are written and read. */
    public g a() {
        builder.setExclusionStrategies(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes field) {
                return field.getAnnotation(com.google.gson.jpush.annotations.a.class) == null;
            }

            @Override
            public boolean shouldSkipClass(Class<?> type) {
                return false;
            }
        });
        return this;
    }

    public f b() {
        return new f(builder.create());
    }
}
