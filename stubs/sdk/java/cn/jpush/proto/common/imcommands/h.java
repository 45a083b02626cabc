// Stand-in for the IM SDK's internals: the body of a command, its session id, format and JSON.
package cn.jpush.proto.common.imcommands;

public class h {
    public final long sid;
    public final String formate;
    public final String json;

    public h(long sid, String formate, String json) {
        this.sid = sid;
        this.formate = formate;
        this.json = json;
    }
}
