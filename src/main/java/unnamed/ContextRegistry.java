package unnamed;

import android.content.Context;

/** Keeps the application context for code that has no other way to reach it. */
public final class ContextRegistry {

	public static volatile Context context;

	public static void register(Context ctx) {
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
	}

	public static Context get() {
		return context;
	}
}
