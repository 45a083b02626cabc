// Stand-in for the IM SDK's internals: one IM command, read from and written to JSON by i.
package cn.jpush.proto.common.imcommands;

public class f extends i {
    @com.google.gson.annotations.Expose
    public long member_uid;

    public f() {
    }

    @Override
    h a(long sid, String formate) {
        return new h(sid, formate, e());
    }
}
