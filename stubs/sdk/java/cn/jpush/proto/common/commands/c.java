// Stand-in for the IM SDK's internals: a command ready to be sent, its id and its body.
package cn.jpush.proto.common.commands;

import cn.jpush.proto.common.imcommands.h;

public class c {
    public final long id;
    public final h body;

    public c(long id, h body) {
        this.id = id;
        this.body = body;
    }
}
