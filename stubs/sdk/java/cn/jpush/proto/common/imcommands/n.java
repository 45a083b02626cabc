// Stand-in for the IM SDK's internals: one IM command, read from and written to JSON by i.
package cn.jpush.proto.common.imcommands;

public class n extends i {
    @com.google.gson.annotations.Expose
    public String nickname;

    public n() {
    }

    @Override
    h a(long sid, String formate) {
        return new h(sid, formate, e());
    }
}
