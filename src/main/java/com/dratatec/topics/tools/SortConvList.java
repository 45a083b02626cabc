package com.dratatec.topics.tools;

import com.dratatec.topics.entity.bean.Friend;
import com.dratatec.topics.entity.bean.MomentInfo;
import com.dratatec.topics.tools.json.entity.Weather_data;

import java.util.Comparator;

/**
 * The order of the adapters' rows: moments newest first, friends by nickname, weather days by
 * date.
 */
public class SortConvList implements Comparator<Object> {
    @Override
    public int compare(Object o1, Object o2) {
        if (o1 instanceof MomentInfo) {
            return ((MomentInfo) o2).getM_create_time().compareTo(((MomentInfo) o1).getM_create_time());
        }
        if (o1 instanceof Friend) {
            return ((Friend) o1).getUser_nick_name().compareTo(((Friend) o2).getUser_nick_name());
        }
        return ((Weather_data) o1).getDate().compareTo(((Weather_data) o2).getDate());
    }
}
