// Stand-in for the JMessage IM and sign-in SDK: accounts live in memory for the run; every call
// answers synchronously through its callback.
package cn.jpush.im.android.api;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class JMessageClient {

    private static final class Account {
        String password;
        long userID;
        String nickname = "";
        String region = "";
        File avatar;
    }

    private static final Map<String, Account> ACCOUNTS = new HashMap<>();
    /**
     * The JMessage service assigns its own user IDs; here they are simply counted up from 1000,
     * one per register.
     */
    private static long nextUserID = 1000;
    private static String myName;

    private JMessageClient() {
    }

    public static void register(String userName, String password, BasicCallback callback) {
        int code = 0;
        String message = "Success";
        synchronized (ACCOUNTS) {
            if (ACCOUNTS.containsKey(userName)) {
                code = 898001;
                message = "User exists";
            } else {
                Account account = new Account();
                account.password = password;
                account.userID = nextUserID++;
                ACCOUNTS.put(userName, account);
            }
        }
        callback.gotResult(code, message);
    }

    public static void login(String userName, String password, BasicCallback callback) {
        int code = 0;
        String message = "Success";
        synchronized (ACCOUNTS) {
            Account account = ACCOUNTS.get(userName);
            if (account == null) {
                code = 801003;
                message = "User not exist";
            } else if (!account.password.equals(password)) {
                code = 801004;
                message = "Invalid password";
            } else {
                myName = userName;
            }
        }
        callback.gotResult(code, message);
    }

    public static void logout() {
        synchronized (ACCOUNTS) {
            myName = null;
        }
    }

    /** The signed-in user, or null when signed out. */
    public static UserInfo getMyInfo() {
        synchronized (ACCOUNTS) {
            return myName == null ? null : info(myName);
        }
    }

    public static void getUserInfo(String userName, GetUserInfoCallback callback) {
        UserInfo info;
        synchronized (ACCOUNTS) {
            info = ACCOUNTS.containsKey(userName) ? info(userName) : null;
        }
        if (info == null) {
            callback.gotResult(898002, "User not exist", null);
        } else {
            callback.gotResult(0, "Success", info);
        }
    }

    public static void updateMyInfo(UserInfo.Field field, UserInfo info, BasicCallback callback) {
        boolean signedIn;
        synchronized (ACCOUNTS) {
            signedIn = myName != null;
            if (signedIn) {
                Account account = ACCOUNTS.get(myName);
                if (field == UserInfo.Field.nickname) {
                    account.nickname = info.getNickname();
                } else {
                    account.region = info.getRegion();
                }
            }
        }
        answer(signedIn, callback);
    }

    /**
     * Only the File reference is kept, unlike the JMessage SDK, which uploads the picture to its
     * server.
     */
    public static void updateUserAvatar(File avatar, BasicCallback callback) {
        boolean signedIn;
        synchronized (ACCOUNTS) {
            signedIn = myName != null;
            if (signedIn) {
                ACCOUNTS.get(myName).avatar = avatar;
            }
        }
        answer(signedIn, callback);
    }

    private static void answer(boolean signedIn, BasicCallback callback) {
        if (signedIn) {
            callback.gotResult(0, "Success");
        } else {
            callback.gotResult(871300, "Not logged in");
        }
    }

    private static UserInfo info(String userName) {
        Account account = ACCOUNTS.get(userName);
        return new UserInfo(userName, account.userID, account.nickname, account.region, account.avatar);
    }
}
