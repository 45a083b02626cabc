package com.dratatec.topics.tools.util;

import com.dratatec.topics.entity.bean.BQBParserImpl;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The emoji the comments can use: name to image file, read from the BQB XML shipped with the app
 * (bqb.xml at the root of the class path).
 */
public class EmotionUtils {
    public static Map<String, String> bQB = new HashMap<String, String>();

    static {
        try {
            InputStream is = EmotionUtils.class.getClassLoader().getResourceAsStream("bqb.xml");
            bQB = new BQBParserImpl().parseMap(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The image file of an emoji name, or the text itself when it is no emoji name.
     */
    public static String getBQBImgByName(String text) {
        String file = bQB.get(text);
        return file == null ? text : file;
    }
}
