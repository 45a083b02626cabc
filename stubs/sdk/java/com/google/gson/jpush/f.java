// Stand-in for the IM SDK's bundled Gson: the converter, handing on to the real Gson.
package com.google.gson.jpush;

import com.google.gson.Gson;

public final class f {

    private final Gson gson;

    f(Gson gson) {
        this.gson = gson;
    }

    /** Reads json as an object of type. */
    public Object a(String json, Class<?> type) {
        return gson.fromJson(json, type);
    }

    /** The JSON tree of src; its toString() is the JSON text. */
    public Object a(Object src) {
        return gson.toJsonTree(src);
    }
}
