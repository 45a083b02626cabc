// Stand-in for the JMessage IM SDK: a snapshot of one account's public data.
package cn.jpush.im.android.api.model;

import java.io.File;

public class UserInfo {

    /**
     * The JMessage SDK's Field has more values, such as gender and signature; here only these two
     * exist.
     */
    public enum Field { nickname, region }

    private final String userName;
    private final long userID;
    private String nickname;
    private String region;
    private final File avatarFile;

    public UserInfo(String userName, long userID, String nickname, String region, File avatarFile) {
        this.userName = userName;
        this.userID = userID;
        this.nickname = nickname;
        this.region = region;
        this.avatarFile = avatarFile;
    }

    public String getUserName() {
        return userName;
    }

    public long getUserID() {
        return userID;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    /** The avatar file, or null when the account has none. */
    public File getAvatarFile() {
        return avatarFile;
    }
}
