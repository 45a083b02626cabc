/*
 * Abstract base for commands carried as JSON through one shared Gson instance. The static factory
 * maps a numeric type to a concrete subclass and parses the JSON into it, and e() turns an
 * instance back into JSON. Only fields marked @Expose take part, so in this class only f_2 and g_2
 * go in and out of JSON. The final a(String) hands g_2 and the format string to the subclass's
 * a(long, String) and pairs that result with f_2. A callback can be stored and read back beside
 * the command.
 */
package cn.jpush.proto.common.imcommands;

import cn.jpush.im.api.BasicCallback;

public abstract class i {

	private static final String LOG_TEXT;

	protected static com.google.gson.Gson e_2;

	protected int h_2;

	@com.google.gson.annotations.Expose
	protected long f_2 = 0;

	@com.google.gson.annotations.Expose
	protected long g_2 = 0;

	protected BasicCallback i;

	static {
		// Decodes the stored text at runtime with a repeating five-value XOR key
		char[] chars = "".toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 86;
				break;
			case 1:
				key = 10;
				break;
			case 2:
				key = 56;
				break;
			case 3:
				key = 50;
				break;
			default:
				key = 63;
				break;
			}
			chars[index] = (char) (key ^ chars[index]);
		}
		LOG_TEXT = new String(chars).intern();
		// With Expose filtering on, h_2 and the stored callback are never read from or written to
		// JSON.
		e_2 = new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
	}

	/**
	 * Each known type number selects one subclass, for example 4 selects g. Any other number, such
	 * as 5 or 13, prints the log text followed by the number and returns null without parsing the
	 * JSON.
	 */
	public static i a(String json, int type) {
		Class<?> target;
		switch (type) {
		case 1:
			target = j.class;
			break;
		case 2:
			target = k.class;
			break;
		case 3:
			target = m.class;
			break;
		case 4:
			target = g.class;
			break;
		case 8:
			target = c.class;
			break;
		case 9:
			target = f.class;
			break;
		case 10:
			target = b.class;
			break;
		case 11:
			target = e.class;
			break;
		case 12:
			target = n.class;
			break;
		case 18:
			target = a.class;
			break;
		case 19:
			target = d.class;
			break;
		default:
			System.out.println(LOG_TEXT + type);
			return null;
		}
		return (i) e_2.fromJson(json, target);
	}

	/**
	 * f_2 goes in unchanged, while g_2 passes through the subclass's own builder.
	 */
	public final cn.jpush.proto.common.commands.c a(String formate) {
		return new cn.jpush.proto.common.commands.c(f_2, a(g_2, formate));
	}

	abstract h a(long sid, String formate);

	public final void a(BasicCallback callback) {
		this.i = callback;
	}

	/**
	 * toJsonTree(this) uses the runtime class, so a subclass's exposed fields are also written.
	 */
	public final String e() {
		return e_2.toJsonTree(this).toString();
	}

	public final int f() {
		return h_2;
	}

	public final BasicCallback g() {
		return i;
	}
}
