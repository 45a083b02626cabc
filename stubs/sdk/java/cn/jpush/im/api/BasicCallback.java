// Stand-in for the JMessage IM SDK: the callback of calls that answer only a code and a message.
package cn.jpush.im.api;

public abstract class BasicCallback {
    public abstract void gotResult(int responseCode, String responseMessage);
}
