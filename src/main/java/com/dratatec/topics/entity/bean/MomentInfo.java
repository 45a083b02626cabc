/*
 * Holds one moment: id, creation time, text, author and isCollect, plus lists of pictures, praises
 * and comments, each typed by a static nested class. Field names match the keys of the server's
 * answer. getPraises and getComments swap a null list for a new empty one and keep it, so callers
 * can add to the result without checks.
 */
package com.dratatec.topics.entity.bean;

import java.util.ArrayList;

/**
 * A moment of the friend circle as the server answers it (see JsonFactory), with its pictures,
 * likes and comments. The lists start empty, and a null list of the answer reads as an empty
 * one, so that rows can add to them.
 */
public class MomentInfo {
    private int m_id;
    private String m_create_time;
    private String m_txt;
    private User user;
    /**
     * All three lists start empty, so a freshly built MomentInfo already has lists to add to.
     */
    private ArrayList<MomentPhotoInfo> pics = new ArrayList<>();
    private ArrayList<MomentPraiseInfo> praises = new ArrayList<>();
    private ArrayList<MomentCommentInfo> comments = new ArrayList<>();
    /**
     * Read and set as a plain int. setIsCollect changes it in place on this object.
     */
    private int isCollect;

    public int getM_id() {
        return m_id;
    }

    public String getM_create_time() {
        return m_create_time;
    }

    public String getM_txt() {
        return m_txt;
    }

    public User getUser() {
        return user;
    }

    public ArrayList<MomentPhotoInfo> getPics() {
        return pics;
    }

    public ArrayList<MomentPraiseInfo> getPraises() {
        // A null list, e.g. after setPraises(null), is replaced and stored. Repeated calls then
        // return the same list, and anything added to it stays.
        if (praises == null) {
            praises = new ArrayList<>();
        }
        return praises;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to it show here too.
     */
    public void setPraises(ArrayList<MomentPraiseInfo> praises) {
        this.praises = praises;
    }

    public ArrayList<MomentCommentInfo> getComments() {
        // Same rule as getPraises: a null list becomes a stored empty one, returned on every later
        // call.
        if (comments == null) {
            comments = new ArrayList<>();
        }
        return comments;
    }

    public int getIsCollect() {
        return isCollect;
    }

    public void setIsCollect(int isCollect) {
        this.isCollect = isCollect;
    }

    /**
     * One picture. pic_name is the file name that ListItem_GridViewAdapter appends to the server's
     * thumbnail path.
     */
    public static class MomentPhotoInfo {
        private int pic_id;
        private String pic_name;

        public int getPic_id() {
            return pic_id;
        }

        public void setPic_id(int pic_id) {
            this.pic_id = pic_id;
        }

        public String getPic_name() {
            return pic_name;
        }

        public void setPic_name(String pic_name) {
            this.pic_name = pic_name;
        }
    }

    /**
     * One praise, given by the user named here. user_id can be set but has no getter.
     */
    public static class MomentPraiseInfo {
        private int user_id;
        private String user_name;
        private String user_nick_name;

        public void setUser_id(int user_id) {
            this.user_id = user_id;
        }

        public String getUser_name() {
            return user_name;
        }

        public void setUser_name(String user_name) {
            this.user_name = user_name;
        }

        public String getUser_nick_name() {
            return user_nick_name;
        }

        public void setUser_nick_name(String user_nick_name) {
            this.user_nick_name = user_nick_name;
        }
    }

    /**
     * One comment: its id and text, the author's id and names, plus user_to_id and
     * user_to_nick_name. user_name has a getter but no setter.
     */
    public static class MomentCommentInfo {
        private int comment_id;
        private String comment_txt;
        private int user_id;
        private String user_name;
        private String user_nick_name;
        private int user_to_id;
        private String user_to_nick_name;

        public int getComment_id() {
            return comment_id;
        }

        public void setComment_id(int comment_id) {
            this.comment_id = comment_id;
        }

        public String getComment_txt() {
            return comment_txt;
        }

        public void setComment_txt(String comment_txt) {
            this.comment_txt = comment_txt;
        }

        public int getUser_id() {
            return user_id;
        }

        public void setUser_id(int user_id) {
            this.user_id = user_id;
        }

        public String getUser_name() {
            return user_name;
        }

        public String getUser_nick_name() {
            return user_nick_name;
        }

        public void setUser_nick_name(String user_nick_name) {
            this.user_nick_name = user_nick_name;
        }

        public int getUser_to_id() {
            return user_to_id;
        }

        public void setUser_to_id(int user_to_id) {
            this.user_to_id = user_to_id;
        }

        public String getUser_to_nick_name() {
            return user_to_nick_name;
        }

        public void setUser_to_nick_name(String user_to_nick_name) {
            this.user_to_nick_name = user_to_nick_name;
        }
    }
}
