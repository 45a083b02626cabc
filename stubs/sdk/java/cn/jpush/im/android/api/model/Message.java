// Stand-in for the JMessage IM SDK: a chat message (the app only names the type).
package cn.jpush.im.android.api.model;

public class Message {
}
